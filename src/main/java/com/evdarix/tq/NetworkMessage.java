package com.evdarix.tq;

public class NetworkMessage {
	private int m_serviceId;
	private byte[] m_data;
	
	public NetworkMessage(int serviceId, byte[] data) {
		m_serviceId = serviceId;
		// The array is kept as given, not copied, so later changes by the caller show through.
		m_data = data;
	}
	
	/**
	 * @return the serviceId
	 */
	public int getServiceId() {
		return m_serviceId;
	}
	/**
	 * @param serviceId the serviceId to set
	 */
	public void setServiceId(int serviceId) {
		this.m_serviceId = serviceId;
	}
	/**
	 * @return the data
	 */
	public byte[] getData() {
		return m_data;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(byte[] data) {
		this.m_data = data;
	}
}
