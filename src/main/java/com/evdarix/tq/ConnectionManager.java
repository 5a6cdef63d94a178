/*
 * Keeps the client's single network session with the game backend. Connect opens a ClientSocket to
 * the main server, whose only job here is to answer a server-info request with the address of a
 * game server; the socket is then swapped for one to that server. Outgoing requests pass through
 * Send, which adds the session id that a login response supplies. A Handler-driven keep-alive loop
 * detects unanswered requests and restarts the whole chain from the main server. Incoming messages
 * are routed by GameProtocolHandler to registered listeners.
 */
package com.evdarix.tq;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.evdarix.tq.billing.BillingService;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.protocol.AndroidGetNonceResponse;
import com.evdarix.tq.protocol.AttackCreatureRequest;
import com.evdarix.tq.protocol.AttackTarget;
import com.evdarix.tq.protocol.AttackUserRequest;
import com.evdarix.tq.protocol.CheckUserNameExistRequest;
import com.evdarix.tq.protocol.GetGameServerInfoRequest;
import com.evdarix.tq.protocol.GetGameServerInfoResponse;
import com.evdarix.tq.protocol.GetStringTableRequest;
import com.evdarix.tq.protocol.GetUserAchvsRequest;
import com.evdarix.tq.protocol.GetUserExInfoRequest;
import com.evdarix.tq.protocol.GetUserExInfoWithItemsRequest;
import com.evdarix.tq.protocol.GetUserGoldAndGemsRequest;
import com.evdarix.tq.protocol.GetUserStorageRequest;
import com.evdarix.tq.protocol.GetWorldCreatureInfoRequest;
import com.evdarix.tq.protocol.KeepAliveRequest;
import com.evdarix.tq.protocol.LoginRequest;
import com.evdarix.tq.protocol.LoginResponse;
import com.evdarix.tq.protocol.LogoutRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.SNType;
import com.evdarix.tq.protocol.SetUserPnTokenResponse;
import com.evdarix.tq.protocol.UpdateLocationRequest;
import com.evdarix.tq.protocol.ZippedMessage;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.ExceptionUtil;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.ZipUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;

public class ConnectionManager
{
  /**
   * Callbacks for network events; every call comes from GameProtocolHandler below.
   */
  public interface Listener
  {
    void OnLoginResponse(LoginResponse loginResponse);

    void OnConnected();

    void OnDisconnected();

    void OnConnectFailed();

    /**
     * Return true to claim the message and stop it reaching later listeners; this class always
     * passes null as the third argument.
     */
    boolean OnMessageReceived(int messageType, byte[] data, AbstractOutputWriter m_ProtocolReader);
  }

  private static final String TAG = "ConnectionManager";
  /**
   * Host of the main server, read once at class load from the tq.server.ip system property, with a
   * built-in default.
   */
  private static final String MAIN_SERVER_IP = System.getProperty("tq.server.ip", "main.game-server.example");
  /**
   * Also the gap after which an unanswered keep-alive counts as lost; see KeepAlive.
   */
  private static final long KEEP_ALIVE_INTERVAL = 30000; // 30 seconds.
  /**
   * 20 * 60000 = 1,200,000 ms.
   */
  private static final long MARKET_MAX_TIME = 20 * 60000; // 20 minutes.

  /**
   * While this initializer runs the field is still null, so the constructor's guard lets this
   * first instance through.
   */
  private static final ConnectionManager m_connectionManagerInstance = new ConnectionManager();

  /**
   * Read per instance from the tq.server.port system property, defaulting to 443.
   */
  private final int MAIN_SERVER_PORT = Integer.getInteger("tq.server.port", 443);

  private ArrayList<Listener> m_listenersList;

  private ClientSocket m_clientSocket;
  /**
   * True while the socket targets the main server, false once it targets the game server it named;
   * GameProtocolHandler.OnConnected branches on it.
   */
  private boolean m_connectToMainServerFlag = true;
  private boolean m_isLoggedIn;
  private boolean m_isConnected;
  /**
   * -1 until a successful login response sets it.
   */
  private int m_userId = -1;
  /**
   * -1 means no session; Send then allows only the listed session-less message types.
   */
  private long m_sessionId = -1;
  private GameProtocolHandler m_protocolHandler = new GameProtocolHandler();

  private long m_launchMarketActivityTime;

  /** is keep alive timer set */
  private boolean m_keepAliveSet;

  /**
   * Written by Send on each successful send; nothing in this class reads it.
   */
  private long m_lastMsgSentTime;

  /**
   * Connection failures left before giving up; reset to 3 on every new connection attempt.
   */
  private int m_reconnectAttempts = 3;
  /**
   * Time of the last keep-alive that went out; 0 means it was answered or none is pending.
   */
  private long m_lastKeepAliveRequestTime;
  /**
   * Consecutive keep-alive sends that Send rejected.
   */
  private int m_keepAliveFailedCount;

  private Handler m_handler;
  private Context m_context;

  /**
   * Posted on m_handler; it reposts itself every KEEP_ALIVE_INTERVAL until Disconnect clears
   * m_keepAliveSet.
   */
  private Runnable m_keepAliveTask = new Runnable()
  {
    public void run()
    {
      KeepAlive();

      // KeepAlive may have called Disconnect, which clears the flag, so the check must come after
      // it to end the loop.
      if (m_keepAliveSet)
      {
        m_handler.postDelayed(this, KEEP_ALIVE_INTERVAL);
      }
    }
  };

  /**
   * Private so GetInstance's singleton is the only instance; any later reflective construction
   * throws.
   */
  private ConnectionManager()
  {
    if (m_connectionManagerInstance != null)
    {
      throw new IllegalStateException("Already instantiated");
    }

    m_listenersList = new ArrayList<Listener>();
    m_isLoggedIn = false;
    m_isConnected = false;
  }

  public static ConnectionManager GetInstance()
  {
    return m_connectionManagerInstance;
  }

  /**
   * Only the first call has any effect. new Handler() binds to the calling thread's Looper, so
   * this must run on a Looper thread, which is where the keep-alive task later runs.
   */
  public void SetContext(Context _context)
  {
    if (m_context == null)
    {
      m_context = _context;
      m_handler = new Handler();
      m_keepAliveSet = false;
    }
  }

  // only one listener per class is kept
  public synchronized void AddListener(Listener _listener) 
  {
    // Drops any listener of exactly the same runtime class before adding, so registering a new
    // instance of an activity replaces the stale one instead of doubling callbacks.
    if (!m_listenersList.isEmpty()) 
    {
      Class cl = _listener.getClass();
      Iterator<Listener> iter = m_listenersList.iterator();

      while (iter.hasNext())
      {
        if (iter.next().getClass().equals(cl))
        {
          iter.remove();
        }
      }
    }

    m_listenersList.add(_listener);
  }

  /**
   * Removes by equals; nothing happens if the listener is not registered.
   */
  public synchronized void RemoveListener (Listener _listener)
  {
      m_listenersList.remove(_listener);
  }

  /**
   * Always starts at the main server, never straight at a game server, and discards any current
   * socket and login state first.
   */
  public synchronized void Connect()
  {
    if (m_clientSocket != null)
    {
      m_clientSocket.Close();
      m_clientSocket = null;
      m_isConnected = m_isLoggedIn = false;
    }

    m_connectToMainServerFlag = true;
    m_reconnectAttempts = 3;
    m_clientSocket = new ClientSocket(MAIN_SERVER_IP, MAIN_SERVER_PORT, m_protocolHandler);
    // Connection is asynchronous; results come back through m_protocolHandler.
    m_clientSocket.execute();
  }

  /**
   * Stops the keep-alive loop before closing so the task cannot reconnect on its own; unlike
   * Connect it leaves m_isLoggedIn untouched.
   */
  public synchronized void Disconnect()
  {
    if(m_keepAliveSet == true)
    {
      m_handler.removeCallbacks(m_keepAliveTask);
      m_keepAliveSet = false;
    }
    if (m_clientSocket != null)
    {
      m_isConnected = false;
      m_clientSocket.Close();
      m_clientSocket = null;
    }
  }

  /**
   * An empty or null id is only reported; the request is still built and sent. Returns Send's
   * result, so false means it never left the client.
   */
  public synchronized boolean Login(String _snId, String _md5Password, int _snType)
  {
    if (_snId == null || _snId.length() <= 0)
    {
      FlurryUtil.OnError("Error.", "Login with user empty", TAG);
    }

    LoginRequest.Builder builder = LoginRequest.newBuilder().setSnUserId(_snId).setPasswordMd5(_md5Password).setSnType(SNType.newBuilder().setSnType(_snType).build());

    // -1 means no string table is held locally, so the field is left out and the server decides
    // whether an update is available.
    int version = StringTable.GetInstance().GetVersion();
    if (version != -1)
    {
      builder.setStringTableVersion(version);
    }

    LoginRequest loginRequest = builder.build();

    return Send(ProtocolMessagesIdsEnum.LOGIN_REQUEST, loginRequest);
  }

  public boolean IsLoggedIn()
  {
    return m_isLoggedIn;
  }

  /**
   * Like most Send* helpers it uses the current m_sessionId; before login that is -1 and Send
   * drops the request.
   */
  public synchronized boolean UpdateLocation(double _latitude, double _longitude, int _bearing)
  {
    UpdateLocationRequest request = UpdateLocationRequest.newBuilder().setSessionId(m_sessionId).setLatitude(_latitude).setLongitude(_longitude).setBearing(_bearing).build();

    return Send(ProtocolMessagesIdsEnum.UPDATE_LOCATION_REQUEST, request);
  }

  public synchronized void SetLaunchMarketActivityStartTime(long _time)
  {
    m_launchMarketActivityTime = _time;
  }

  /**
   * Called from m_keepAliveTask roughly every KEEP_ALIVE_INTERVAL.
   */
  public synchronized void KeepAlive()
  {
    long currentTime = System.currentTimeMillis();
    // disconnect user if waited too much time while market activity available
    if (GameActivity.m_launchingMarketActivity && (currentTime - m_launchMarketActivityTime >= MARKET_MAX_TIME))
    {
      // After Disconnect the socket is null, so the Send below fails and only the failure counter
      // moves.
      Disconnect();
    }

    // check if we have response from lastRequest
    if (m_lastKeepAliveRequestTime == 0 || (currentTime - m_lastKeepAliveRequestTime) < KEEP_ALIVE_INTERVAL)
    {
      // Reached when the previous keep-alive was answered (time reset to 0 by KEEP_ALIVE_RESPONSE)
      // or went out under 30000 ms ago.
      KeepAliveRequest req = KeepAliveRequest.newBuilder().setSessionId(m_sessionId).build();

      // The send time is recorded only on success, so a failed send leaves the previous pending
      // time in place.
      if (Send(ProtocolMessagesIdsEnum.KEEP_ALIVE_REQUEST, req))
      {
        m_keepAliveFailedCount = 0;
        m_lastKeepAliveRequestTime = currentTime;
      }
      else
      {
        m_keepAliveFailedCount++;

        // With the 30000 ms period, three failed sends in a row take about 90 seconds before a
        // reconnect.
        if (m_keepAliveFailedCount >= 3)
        {
          reconnectToMainServer();
        }
      }
    }
    else
    {
      // A request sent at time T and still unanswered at the next tick gives a gap of at least
      // about 30000, so it counts as lost and the chain restarts from the main server.
      reconnectToMainServer();
    }
  }

  public synchronized boolean SendGetUserExRequest(int _userId)
  {
    GetUserExInfoRequest request = GetUserExInfoRequest.newBuilder().setSessionId(m_sessionId).setUserId(_userId).build();

    return Send(ProtocolMessagesIdsEnum.GET_USER_EX_INFO_REQUEST, request);
  }

  public synchronized boolean SendGetUserExInfoWithItemsRequest(int _userId)
  {
    GetUserExInfoWithItemsRequest request = GetUserExInfoWithItemsRequest.newBuilder().setSessionId(m_sessionId).setUserId(_userId).build();
    return Send(ProtocolMessagesIdsEnum.GET_USER_EX_INFO_WITH_ITEMS_REQUEST, request);
  }

  public synchronized boolean SendGetUserAchvsRequest()
  {
    GetUserAchvsRequest request = GetUserAchvsRequest.newBuilder().setSessionId(m_sessionId).setUserId(m_userId).build();
    return Send(ProtocolMessagesIdsEnum.GET_USER_ACHVS_REQUEST, request);
  }

  public synchronized boolean SendGetWorldCreatureInfoRequest(long worldCreatureId)
  {
    GetWorldCreatureInfoRequest request = GetWorldCreatureInfoRequest.newBuilder().setSessionId(m_sessionId).setWorldCreatureId(worldCreatureId).build();
    return Send(ProtocolMessagesIdsEnum.GET_WORLD_CREATURE_INFO_REQUEST, request);
  }

  public synchronized boolean SendGetUserStorage()
  {
    GetUserStorageRequest request = GetUserStorageRequest.newBuilder().setSessionId(m_sessionId).build();
    return Send(ProtocolMessagesIdsEnum.GET_USER_STORAGE_REQUEST, request);
  }

  public synchronized boolean SendAttackCreatureRequest(AttackTarget attackTarget, AttackTarget defenseTarget, long userWeaponId, long worldCreatureId)
  {
    AttackCreatureRequest request = AttackCreatureRequest.newBuilder().setSessionId(m_sessionId).setAttackTarget(attackTarget).setDefenseTarget(defenseTarget).setUserWeaponId(userWeaponId).setWorldCreatureId(
        worldCreatureId).build();
    return Send(ProtocolMessagesIdsEnum.ATTACK_CREATURE_REQUEST, request);
  }

  public synchronized boolean SendAttackUserRequest(AttackTarget attackTarget, AttackTarget defenseTarget, long userWeaponId, int attackeeUserId)
  {
    AttackUserRequest request = AttackUserRequest.newBuilder().setSessionId(m_sessionId).setAttackTarget(attackTarget).setDefenseTarget(defenseTarget).setUserWeaponId(userWeaponId).setAttackeeId(
        attackeeUserId).build();
    return Send(ProtocolMessagesIdsEnum.ATTACK_USER_REQUEST, request);
  }

  public boolean SendGetStringTableRequest(String _preferedLanguage)
  {
    GetStringTableRequest request = GetStringTableRequest.newBuilder().setLanguageCode(_preferedLanguage).build();
    return Send(ProtocolMessagesIdsEnum.GET_STRING_TABLE_REQUEST, request);
  }

  public boolean SendGetUserGoldAndGems()
  {
    GetUserGoldAndGemsRequest request = GetUserGoldAndGemsRequest.newBuilder().setUserId(m_userId).setSessionId(m_sessionId).build();
    return Send(ProtocolMessagesIdsEnum.GET_USER_GOLD_AND_GEMS_REQUEST, request);
  }

  public synchronized boolean CheckUserExists(String userName, int snType)
  {
    CheckUserNameExistRequest request = CheckUserNameExistRequest.newBuilder().setUserName(userName).setSnType(SNType.newBuilder().setSnType(snType).build()).build();
    return Send(ProtocolMessagesIdsEnum.CHECK_USERNAME_EXIST_REQUEST, request);
  }

  /**
   * Returns true only if the message was handed to the tutorial or to a connected socket; every
   * other case returns false with nothing sent.
   */
  public synchronized boolean Send(int messageType, AbstractOutputWriter m_request)
  {
	boolean success = false; 
    TutorialManager tutorial = TutorialManager.GetInstance();

    // During the tutorial the server is bypassed entirely and TutorialManager answers in its
    // place.
    if (tutorial.IsRunning())
    {
      success = tutorial.Send(messageType, m_request);
    }
    else if ((m_clientSocket != null) && (m_clientSocket.IsConnected()))
    {
      // only these messages may be sent without a session
      if ((messageType == ProtocolMessagesIdsEnum.LOGIN_REQUEST) || (messageType == ProtocolMessagesIdsEnum.KEEP_ALIVE_REQUEST) || (messageType == ProtocolMessagesIdsEnum.CREATE_ACCOUNT_REQUEST)
          || (messageType == ProtocolMessagesIdsEnum.CHECK_USERNAME_EXIST_REQUEST) || (messageType == ProtocolMessagesIdsEnum.GET_GAME_SERVER_INFO_REQUEST)
          || (messageType == ProtocolMessagesIdsEnum.GET_STRING_TABLE_REQUEST) || (messageType == ProtocolMessagesIdsEnum.GENERATE_RANDOM_ELVES_NAMES_REQUEST)
          || (messageType == ProtocolMessagesIdsEnum.CHECK_PUBLIC_USERNAME_EXIST_REQUEST) || (messageType == ProtocolMessagesIdsEnum.CHECK_EMAIL_EXIST_REQUEST) || (m_sessionId != -1))
      {
        // The listed types are the only ones allowed before a session exists; every other type
        // needs m_sessionId other than -1.
        if(m_clientSocket.Send(messageType, m_request))
        {
        // Updated only when ClientSocket accepts the message.
        m_lastMsgSentTime = System.currentTimeMillis();
        success = true;
        }
      }
    }
    return success;
  }

  public long GetSessionId()
  {
    return m_sessionId;
  }

  public int GetUserId()
  {
    return m_userId;
  }

  public void SetUserId(int _userId)
  {
    m_userId = _userId;
  }

  public void SetSessionId(long _sessionId)
  {
    m_sessionId = _sessionId;
  }

  public synchronized boolean IsConnected()
  {
    return m_isConnected;
  }

  /**
   * Needs SetContext to have run first. Reports true whenever the system has any active network,
   * without checking whether it is connected.
   */
  public boolean IsNetworkAvailable()
  {
    boolean result = true;

    ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();

    if (networkInfo == null)
    {
      result = false;
    }

    return result;
  }

  /**
   * Sent through Send like any other request, so with no session it is dropped and false is
   * returned.
   */
  public boolean LogOut()
  {
    LogoutRequest request = LogoutRequest.newBuilder().setSessionId(m_sessionId).build();

    return Send(ProtocolMessagesIdsEnum.LOGOUT_REQUEST, request);
  }

  /**
   * Starts the full main-server then game-server sequence again; used by KeepAlive,
   * OnConnectFailed and the server's RECONNECT_TO_MAIN_SERVER message.
   */
  private synchronized void reconnectToMainServer()
  {
    // Listeners hear OnDisconnected only if they were told OnConnected, so repeated reconnects do
    // not notify twice.
    if (m_isConnected)
    {
      int arraySize = m_listenersList.size();
      for (int i = 0; i < arraySize; i++)
      {
        m_listenersList.get(i).OnDisconnected();
      }
    }

    m_isConnected = false;
    m_isLoggedIn = false;

    // close current connection
    if (m_clientSocket != null)
    {
      // The old socket is closed but not nulled because it is replaced a few lines below.
      m_clientSocket.Close();
    }

    m_reconnectAttempts = 3;
    m_connectToMainServerFlag = true;
    m_clientSocket = new ClientSocket(MAIN_SERVER_IP, MAIN_SERVER_PORT, m_protocolHandler);
    m_clientSocket.execute();
  }

  /**
   * Receives socket events for both the main-server and game-server legs and moves state between
   * them.
   */
  private class GameProtocolHandler implements ClientSocket.ProtocolHandler
  {
    private static final String TAG = "GameProtocolHandler";

    @Override
    public void OnConnected()
    {
      // A fresh connection never carries a login, whichever server it reaches.
      m_isLoggedIn = false;
      // Only the game-server connection counts as connected for listeners; the main-server
      // connection is used just to ask for its address.
      if (!m_connectToMainServerFlag)
      {
        m_isConnected = true;
        int size = m_listenersList.size();
        for (int i = 0; i < size; i++)
        {
          m_listenersList.get(i).OnConnected();
        }

        // Clears keep-alive state left from an earlier connection so the first tick sends rather
        // than reconnecting at once.
        m_lastKeepAliveRequestTime = 0;
        m_keepAliveFailedCount = 0; // reset failed count on connect

        // Guards against posting the task twice when a reconnect reaches here while the loop is
        // already running.
        if(m_keepAliveSet == false)
        {
          m_handler.postDelayed(m_keepAliveTask, KEEP_ALIVE_INTERVAL);// start keep alive timer
          m_keepAliveSet = true;
        }
      } 
      else
      {
        // the main server tells which game server to connect to
        GetGameServerInfoRequest request = GetGameServerInfoRequest.newBuilder().setSecretKey(12).setLatitude(45).setLongitude(90).build();

        // The server-info response handled in OnMessageReceived continues this sequence.
        if (m_clientSocket != null)
        {
          m_clientSocket.Send(ProtocolMessagesIdsEnum.GET_GAME_SERVER_INFO_REQUEST, request);
        }
      }
    }

    @Override
    public void OnDisconnected()
    {
      // After a drop the session is unusable, so Send falls back to the session-less types only.
      m_sessionId = -1;
      m_isLoggedIn = false;
      if (m_isConnected)
      {
        m_isConnected = false;
        m_isLoggedIn = false;

        int size = m_listenersList.size();
        for (int i = 0; i < size; i++)
        {
          m_listenersList.get(i).OnDisconnected();
        }
      }
    }

    @Override
    public void OnConnectFailed()
    {
      // Starting from 3, the third failure brings the count to 0 and triggers the fallback below.
      m_reconnectAttempts--;

      if (m_reconnectAttempts <= 0)
      {
        // A game server that cannot be reached falls back to the main server, which resets the
        // attempts to 3 and may name another server.
        if(!m_connectToMainServerFlag)
        {
          reconnectToMainServer();
        }
        else
        {
          // The main server itself cannot be reached: the socket is dropped and listeners are
          // told, with no further automatic retry from this class.
          if (m_clientSocket != null)
          {
            m_clientSocket.Close();
            m_clientSocket = null;
          }
          
          int size = m_listenersList.size();
          for (int i = 0; i < size; i++)
          {
            m_listenersList.get(i).OnConnectFailed();
          }
        }
      }
    }

    @Override
    public boolean OnMessageReceived(int messageId, byte[] data)
    {
      try
      {
      try
      {
        // Messages handled here are consumed and never forwarded to listeners.
        if (ProtocolMessagesIdsEnum.GET_GAME_SERVER_INFO_RESPONSE == messageId)
        {
          GetGameServerInfoResponse response = null;
          response = GetGameServerInfoResponse.parseFrom(data);

          // Closes the main-server socket; the flag is cleared before the new socket is made so
          // its OnConnected takes the game-server branch.
          m_clientSocket.Close();
          m_connectToMainServerFlag = false;

          String ip = response.getIp();
          m_clientSocket = new ClientSocket(ip, response.getPort(), m_protocolHandler);
          m_clientSocket.execute();

          m_reconnectAttempts = 3;
        }
        else if (ProtocolMessagesIdsEnum.RECONNECT_TO_MAIN_SERVER == messageId)
        {
          reconnectToMainServer();
        }
        else if (ProtocolMessagesIdsEnum.KEEP_ALIVE_RESPONSE == messageId)
        {
          // Marks the pending keep-alive as answered, which lets KeepAlive send the next one.
          m_lastKeepAliveRequestTime = 0;
        }
        else if (ProtocolMessagesIdsEnum.SET_USER_PN_TOKEN_RESPONSE == messageId)
        {
          SetUserPnTokenResponse pnResponse = null;
          pnResponse = SetUserPnTokenResponse.parseFrom(data);
          boolean success = pnResponse.getSuccess();
        }
        else if (ProtocolMessagesIdsEnum.LOGIN_RESPONSE == messageId)
        {
          LoginResponse response = null;
          response = LoginResponse.parseFrom(data);

          // On error the ids stay unchanged and m_isLoggedIn stays false, but listeners still get
          // the response below.
          if (!response.hasErrorMessage())
          {
            m_isLoggedIn = true;

            if (response.hasStringTableUpdateAvailable() && response.getStringTableUpdateAvailable() == true)
            {
              StringTable stringTable = StringTable.GetInstance();
              stringTable.SetGetStringTableRequied(true);
            }

            int userId = response.getUserId();

            if (m_userId != -1)
            {
            }

            m_userId = userId;
            m_sessionId = response.getSessionId();
          }

          int size = m_listenersList.size();
          if (size > 0)
          {
            for (int i = 0; i < size; i++)
            {
              Listener l = m_listenersList.get(i);

              l.OnLoginResponse(response);
            }
          }
        }
        else if (ProtocolMessagesIdsEnum.ANDROID_GET_NONCE_RESPONSE == messageId)
        {
          try
          {
            AndroidGetNonceResponse response = AndroidGetNonceResponse.parseFrom(data);

            // Hands the nonce to BillingService through an intent with this action and a NONCE
            // extra.
            Intent intent = new Intent("com.evdarix.tq.GOT_NONCE");
            intent.setClass(m_context, BillingService.class);
            intent.putExtra("NONCE", response.getNonce());
            m_context.startService(intent);
          }
          catch (IOException ex)
          {
            FlurryUtil.OnError("Error.", "ProtocolMessagesIdsEnum.ANDROID_GET_NONCE_RESPONSE " + ExceptionUtil.GetStackTraceString(ex), TAG);
          }
          catch (UninitializedMessageException ex)
          {
            FlurryUtil.OnError("Error.", "ProtocolMessagesIdsEnum.ANDROID_GET_NONCE_RESPONSE " + ExceptionUtil.GetStackTraceString(ex), TAG);
          }
        }
        else
        {
          // A zipped message is unwrapped into its inner type and decompressed data before
          // dispatch, so listeners never see ZIPPED_MESSAGE itself.
          if (messageId == ProtocolMessagesIdsEnum.ZIPPED_MESSAGE)
          {
            ZippedMessage zcm = ZippedMessage.parseFrom(data);
            messageId = zcm.getMessageType();
            data = zcm.getMessage().toByteArray();
            data = ZipUtil.DeCompress(data, zcm.getOriginalSize());
          }

          // stop at the first listener that handles the message
          int size = m_listenersList.size();
          if (size > 0)
          {
            // Order follows registration, so an earlier listener that returns true hides the
            // message from later ones.
            for (int i = 0; i < size; i++)
            {
              if (m_listenersList.get(i).OnMessageReceived(messageId, data, null))
              {
                break;
              }
            }
          }
        }
      }
      catch (IOException ex)
      {
        FlurryUtil.OnError("Error.", "OnMessageReceived " + ExceptionUtil.GetStackTraceString(ex), TAG);
      }
      catch (NullPointerException ex)
      {
        FlurryUtil.OnError("Error.", "OnMessageReceived " + ExceptionUtil.GetStackTraceString(ex), TAG);
      }
      
      catch (UninitializedMessageException ex)
      {
        FlurryUtil.OnError("Error.", "OnMessageReceived " + ExceptionUtil.GetStackTraceString(ex), TAG);
      }
      }
      catch (Throwable ex)
      {
        // any other failure is reported
        FlurryUtil.OnError("Error.", "OnMessageReceived " + ExceptionUtil.GetStackTraceString(ex), TAG);
      }

      // Every path returns false, including after errors, which are only reported through
      // FlurryUtil and never thrown to the socket.
      return false;
    }
  }
}
