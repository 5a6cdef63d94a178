/*
 * Encodes and decodes generated protocol messages with plain JUnit and no Android runner. The
 * tests cover a LoginRequest round trip, its exact bytes against the standard protobuf wire
 * format, a list of repeated nested messages, a parse that lacks required fields, and a parse that
 * has to skip unknown fields of four wire types. login() is shared by the round trip and the
 * skipping test.
 */
package com.evdarix.tq.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import net.jarlehansen.protobuf.javame.UninitializedMessageException;

/** The messages every job sends and reads, through the protobuf-javame replacement in stubs/. */
public class ProtocolWireTest {

	private static LoginRequest login() {
		// As ConnectionManager.Login builds it.
		return LoginRequest.newBuilder().setSnUserId("elf").setPasswordMd5("5f4d").setSnType(SNType.newBuilder().setSnType(SNType.SNTypeEnum.MOBILE).build()).setStringTableVersion(-3).build();
	}

	@Test
	public void loginRequestRoundTrips() throws Exception {
		LoginRequest read = LoginRequest.parseFrom(login().toByteArray());
		assertEquals("elf", read.getSnUserId());
		assertEquals("5f4d", read.getPasswordMd5());
		assertEquals(SNType.SNTypeEnum.MOBILE, read.getSnType().getSnType());
		assertEquals(-3, read.getStringTableVersion());
	}

	@Test
	public void loginRequestIsStandardWireFormat() throws Exception {
		LoginRequest request = LoginRequest.newBuilder().setSnUserId("ab").setSnType(SNType.newBuilder().setSnType(1).build()).setStringTableVersion(-1).build();
		// Each tag byte is the field number shifted left by 3, plus the wire type: 0x0a = 1<<3|2,
		// 0x12 = 2<<3|2, 0x20 = 4<<3|0. Field 3 is not set, so it is absent, and the fields come
		// out in number order. A negative int32 is sign-extended to 64 bits, which is why -1 takes
		// ten varint bytes.
		byte[] expected = {
			0x0a, 0x02, 0x08, 0x01,                   // field 1, length 2: nested field 1 = 1
			0x12, 0x02, 'a', 'b',                     // field 2: "ab"
			0x20, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x01 }; // field 4: -1 as a 10-byte varint
		assertArrayEquals(expected, request.toByteArray());
	}

	@Test
	public void repeatedNestedMessagesRoundTrip() throws Exception {
		GetRegionStatsResponse response = GetRegionStatsResponse.newBuilder()
			.addElementStats(stats(32.1, 34.8, 3))
			.addElementStats(stats(-12.5, 100.25, 7)).build();
		GetRegionStatsResponse read = GetRegionStatsResponse.parseFrom(response.toByteArray());
		assertEquals(2, read.getStats().size());
		// getStats returns a Vector of plain Objects, hence the cast; index 1 being the second
		// message added shows the order is kept.
		RegionStats second = (RegionStats) read.getStats().elementAt(1);
		// A delta of 0 works because doubles travel as fixed64 and come back bit for bit.
		assertEquals(-12.5, second.getLatitude(), 0);
		assertEquals(100.25, second.getLongitude(), 0);
		assertEquals(7, second.getUsersCount());
	}

	private static RegionStats stats(double latitude, double longitude, int users) {
		return RegionStats.newBuilder().setLatitude(latitude).setLongitude(longitude).setUsersCount(users).setCreaturesCount(1).setItemsCount(2).build();
	}

	@Test
	public void missingRequiredFieldFailsToParse() throws Exception {
		// 0x1a is field 3 (3<<3|2), with length 1 and the byte 'x', so only the password is
		// present.
		byte[] onlyPassword = { 0x1a, 0x01, 'x' };
		try {
			LoginRequest.parseFrom(onlyPassword);
			fail("parsed without snType and snUserId");
		} catch (UninitializedMessageException expected) {
			// Only a non-empty message is required, not any particular wording.
			assertFalse(expected.getMessage().isEmpty());
		}
	}

	@Test
	public void unknownFieldsAreSkipped() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(new byte[] { 0x38, (byte) 0x96, 0x01 });                // field 7 varint
		bytes.write(new byte[] { 0x41, 1, 2, 3, 4, 5, 6, 7, 8 });          // field 8 fixed64
		bytes.write(new byte[] { 0x4a, 0x03, 'z', 'z', 'z' });             // field 9 length-delimited
		bytes.write(new byte[] { 0x55, 1, 2, 3, 4 });                      // field 10 fixed32
		// The unknown fields come before the real ones, so each has to be skipped by its wire type
		// (varint, fixed64, length-delimited, fixed32) before the login fields can be read.
		bytes.write(login().toByteArray());
		LoginRequest read = LoginRequest.parseFrom(bytes.toByteArray());
		assertEquals("elf", read.getSnUserId());
		assertEquals(-3, read.getStringTableVersion());
	}
}
