/* Stand-in for the game's main and game server, which is not part of this project and is not
 * rebuilt. One TCP listener on 127.0.0.1 speaks the client's framing (u32 little-endian size =
 * 2 + payload length, u16 little-endian message id, protobuf payload) and reads and builds every
 * message with the project's own protocol classes. It answers GET_GAME_SERVER_INFO with its own
 * address, so it serves as both main and game server, and answers the other requests from the
 * small state it keeps (accounts, players, creatures and items placed around them, chat). An HTTP
 * GET on the same port gets VK's answer from VkApi under /vk/, and a 404 elsewhere (image
 * addresses pointed here).
 * Start: java standin.GameServer <port>; in-process: GameServer.start(0), getPort(), close(). */
package standin;

import static com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum.*;
import static standin.World.*;

import com.evdarix.tq.protocol.*;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;

/**
 * Each connection's reader thread decodes frames and looks up a Handler by message id in
 * m_handlers. Every handler runs inside synchronized (GameServer.this), and the public test hooks
 * below are synchronized methods, so accounts, things and chat are only touched by one thread at a
 * time. Handlers answer through Send, which frames the reply and writes it to a connection.
 */
public class GameServer extends Handlers {
	/**
	 * A handler gets the raw protobuf payload, parses it itself and replies, if at all, through
	 * Send. An IOException it throws, such as one from a parseFrom that rejects the payload, is
	 * not caught with runtime exceptions, so it ends that client's connection.
	 */
	interface Handler {
		void Handle(Conn c, byte[] data) throws IOException;
	}

	/**
	 * Login flags a string table update whenever the client's version differs from this one, older
	 * or newer, and StringTable tells this version to the client.
	 */
	private static final int STRING_TABLE_VERSION = 1;
	/**
	 * RandomElvesNames joins two parts and a suffix. For example "Gal" + "dor" + "ion" gives
	 * "Galdorion". That leaves 144 combinations per suffix.
	 */
	private static final String[] NAME_PARTS = {"El", "Ar", "Lin", "Dor", "Gal", "Mir", "Thal", "Nor", "Ri", "An", "Ith", "Ael"};

	/**
	 * Bound to the loopback address. Its host address is what GET_GAME_SERVER_INFO reports and the
	 * base that VkApi gets for HTTP requests.
	 */
	private final ServerSocket m_listener;
	/**
	 * Daemon thread, so it does not keep an in-process JVM alive. main joins it, so the process
	 * lasts until the listener is closed.
	 */
	private final Thread m_acceptThread;
	/**
	 * Filled in the constructor before the accept thread starts, and read only afterwards.
	 */
	private final Map<Integer, Handler> m_handlers = new HashMap<Integer, Handler>();
	/** The latest client version, told with each player's info. */
	private int m_clientVersion = 1000;
	/**
	 * Message ids handled before login, while Conn.acc is null. Any other id from a client that
	 * has not logged in is dropped with no reply.
	 */
	private final Set<Integer> m_sessionFree = new HashSet<Integer>();
	/**
	 * Every open connection, so that close() can shut its socket. A connection removes itself when
	 * its reader loop ends.
	 */
	private final List<Conn> m_conns = new ArrayList<Conn>();
	/** Each message as the players receive it, and the sender's own copy (a private one names its recipient), with the time it was sent. */
	private final List<ChatMessage.Builder[]> m_chat = new ArrayList<ChatMessage.Builder[]>();
	/**
	 * Parallel to m_chat: entry i holds the send time of message i + 1, because chat ids are list
	 * position plus one. ChatHistory and ReportChat both rely on that pairing.
	 */
	private final List<Long> m_chatTimes = new ArrayList<Long>();
	/**
	 * Stored before the session check, so Last(id) also sees requests that were dropped for lack
	 * of a login.
	 */
	private final Map<Integer, byte[]> m_last = new HashMap<Integer, byte[]>();

	/** One client connection: reads frames and hands each to its handler, one at a time for the whole server. */
	final class Conn implements Runnable {
		/**
		 * Closed by close() or at the end of run. Either way the blocked readFully fails and the
		 * reader leaves its loop.
		 */
		final Socket m_socket;
		/**
		 * Send writes whole frames while holding this stream's lock, so two frames never
		 * interleave on one socket.
		 */
		final OutputStream m_out;
		/**
		 * The account this connection is logged in as, or null. Login sets it. LogOut clears it,
		 * and so does a later login of the same account from another connection.
		 */
		Account acc;

		Conn(Socket socket) throws IOException {
			m_socket = socket;
			m_out = socket.getOutputStream();
		}

		/**
		 * A frame header is 6 bytes: a u32 size counting the 2 id bytes plus the payload, then the
		 * u16 id. For example, header size 12 means a 10-byte payload follows.
		 */
		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
				byte[] header = new byte[6];
				while (true) {
					// At end of stream readFully throws EOFException, an IOException, which leaves
					// the loop and falls through to the cleanup.
					in.readFully(header);
					// A request starting with "GET " is taken as HTTP. The last two header bytes
					// already read are the start of the path, so they are joined to the rest of
					// the request line before the path is cut at the first space.
					if (new String(header, 0, 4, "ISO-8859-1").equals("GET ")) {
						String path = (new String(header, 4, 2, "ISO-8859-1") + in.readLine()).split(" ")[0];
						// Header lines are read and discarded up to the blank line that ends them.
						for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
							// the request's headers
						}
						// A null answer from VkApi becomes a 404 with an empty body. Any other
						// answer is sent as UTF-8 JSON with its byte length.
						String json = VkApi.Answer(path, "http://" + m_listener.getInetAddress().getHostAddress() + ":" + getPort());
						byte[] body = json == null ? new byte[0] : json.getBytes("UTF-8");
						m_out.write(((json == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK\r\nContent-Type: application/json; charset=utf-8")
								+ "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
						m_out.write(body);
						// One HTTP/1.0 answer per connection: leaving the loop closes the socket.
						break;
					}
					ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
					// The id is masked with 0xFFFF so ids above 32767 stay positive. A u32 size
					// above Integer.MAX_VALUE reads as negative here.
					int size = h.getInt(), id = h.getShort() & 0xFFFF;
					// A size below 2 cannot even hold the id, negative ones included, so the
					// connection is ended rather than allocating for it.
					if (size < 2) break;
					byte[] data = new byte[size - 2];
					in.readFully(data);
					// One lock for the whole server: a handler on one connection and a test hook
					// never run at the same time.
					synchronized (GameServer.this) {
						m_last.put(id, data);
						Handler handler = m_handlers.get(id);
						if (handler != null && (acc != null || m_sessionFree.contains(id))) {
							try {
								// HP and EP are brought up to date before every handler of a
								// logged-in client, so each handler sees regenerated values.
								if (acc != null) Regen(acc);
								handler.Handle(this, data);
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (IOException e) {
				// the client closed the connection
			}
			synchronized (GameServer.this) {
				m_conns.remove(this);
				// Logs out only if the account is still bound to this connection. If the same
				// account has since logged in elsewhere, a.conn points at the new connection and
				// must stay.
				if (acc != null && acc.conn == this) LogOut(acc);
			}
			try {
				m_socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The listener is bound and accepting before this returns. Port 0 picks a free port, which
	 * getPort then reports.
	 */
	public static GameServer start(int port) throws IOException {
		return new GameServer(port);
	}

	public static void main(String[] args) throws Exception {
		// Without an argument the port is 0, so the system chooses one and it is printed.
		GameServer server = start(Integer.parseInt(args.length > 0 ? args[0] : "0"));
		System.out.println("Stand-in game server on 127.0.0.1:" + server.getPort());
		server.m_acceptThread.join();
	}

	private GameServer(int port) throws IOException {
		// Backlog of 50 pending connections, loopback address only.
		m_listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		// The boolean marks a request as session-free, meaning it is handled before login. Only
		// the first nine registrations pass true.
		On(GET_GAME_SERVER_INFO_REQUEST, true, this::GameServerInfo);
		On(CHECK_USERNAME_EXIST_REQUEST, true, this::CheckUserName);
		On(CHECK_PUBLIC_USERNAME_EXIST_REQUEST, true, this::CheckPublicUserName);
		On(CHECK_EMAIL_EXIST_REQUEST, true, this::CheckEmail);
		On(GENERATE_RANDOM_ELVES_NAMES_REQUEST, true, this::RandomElvesNames);
		On(CREATE_ACCOUNT_REQUEST, true, this::CreateAccount);
		On(LOGIN_REQUEST, true, this::Login);
		On(KEEP_ALIVE_REQUEST, true, this::KeepAlive);
		On(GET_STRING_TABLE_REQUEST, true, this::StringTable);
		On(LOGOUT_REQUEST, false, this::Logout);
		On(REGISTER_ACCOUNT_REQUEST, false, this::RegisterAccount);
		On(GET_USER_INFO_REQUEST, false, this::UserInfo);
		On(GET_USER_HP_AND_EP_REQUEST, false, this::HpAndEp);
		On(GET_USER_GOLD_AND_GEMS_REQUEST, false, this::GoldAndGems);
		On(GET_USER_EX_INFO_REQUEST, false, this::UserExInfo);
		On(GET_USER_EX_INFO_WITH_ITEMS_REQUEST, false, this::UserExInfoWithItems);
		On(COLLECT_DAILY_BONUS_REQUEST, false, this::DailyBonus);
		On(UPDATE_HOME_LOCATION_REQUEST, false, this::HomeLocation);
		On(RESURRECT_REQUEST, false, this::Resurrect);
		On(GET_ARENAS_REQUEST, false, this::Arenas);
		On(TELEPORT_TO_ARENA_REQUEST, false, this::EnterArena);
		On(LEAVE_ARENA_REQUEST, false, this::LeaveArena);
		On(GET_ARENA_INFO_REQUEST, false, this::ArenaInfo);
		On(SEND_CHAT_REQUEST, false, this::SendChat);
		On(GET_CHAT_HISTORY_REQUEST, false, this::ChatHistory);
		On(REPORT_CHAT_MESSAGE_REQUEST, false, this::ReportChat);
		On(GET_USER_ACHVS_REQUEST, false, this::Achievements);
		On(UPDATE_USER_ACHVS_REQUEST, false, this::UpdateAchievements);
		On(ANDROID_GET_NONCE_REQUEST, false, this::Nonce);
		On(ANDROID_PURCHASE_REQUEST, false, this::Purchase);
		On(ANDROID_DELETE_NONCE_REQUEST, false, this::DeleteNonce);
		On(REGISTER_VIEWPORT_REQUEST, false, this::RegisterViewport);
		// Parsed for validity only; no reply is sent.
		On(UNREGISTER_VIEWPORT_REQUEST, false, (c, d) -> UnregisterViewportRequest.parseFrom(d));
		On(UPDATE_LOCATION_REQUEST, false, this::UpdateLocation);
		On(GET_REGION_STATS_REQUEST, false, this::RegionStats);
		On(SCAN_REQUEST, false, this::Scan);
		On(DIG_REQUEST, false, this::Dig);
		On(PICK_ITEM_REQUEST, false, this::PickItem);
		On(GET_ITEM_INFO_REQUEST, false, this::ItemInfo);
		On(GET_WORLD_CREATURE_INFO_REQUEST, false, this::CreatureInfo);
		On(ATTACK_CREATURE_REQUEST, false, this::AttackCreature);
		On(ATTACK_USER_REQUEST, false, this::AttackUser);
		On(USE_SPELL_REQUEST, false, this::UseSpell);
		On(MINI_TELEPORTATION_REQUEST, false, this::MiniTeleport);
		On(STOP_INVISIBILITY_REQUEST, false, this::StopInvisibility);
		On(GET_USER_STORAGE_REQUEST, false, this::Storage);
		On(UPDATE_STORAGE_REQUEST, false, this::UpdateStorage);
		On(GET_STORE_ITEMS_REQUEST, false, this::StoreItems);
		On(BUY_ITEM_REQUEST, false, this::BuyItem);
		On(BUY_AND_USE_SPELL_REQUEST, false, this::BuyAndUseSpell);
		On(SELL_ITEM_REQUEST, false, this::SellItem);
		On(DROP_ITEM_REQUEST, false, this::DropItem);
		// Created last, after the handler table is complete, so no connection can arrive before
		// every handler is registered.
		m_acceptThread = new Thread(this::Accept, "standin-accept");
		m_acceptThread.setDaemon(true);
		m_acceptThread.start();
	}

	/** Offers a new client version with the players' info (the client itself is version 1000). */
	public synchronized void PublishClientVersion(int version) {
		// Not pushed to anyone: it shows up in the next GET_USER_INFO response each client asks
		// for.
		m_clientVersion = version;
	}

	public int getPort() {
		// The port actually bound, which differs from the argument when 0 was passed to start.
		return m_listener.getLocalPort();
	}

	/** Sends a frame the server never builds on its own (a test's, e.g. a ZippedMessage) to the client logged in as name. */
	public synchronized void Push(String name, int id, AbstractOutputWriter msg) {
		// Matches the name case-sensitively, unlike NameTaken. Accounts not connected are skipped.
		for (Account a : m_accounts) if (a.conn != null && a.name.equals(name)) Send(a.conn, id, msg);
	}

	/** For tests: places a creature of the catalogue kind with the given HP (it never blocks) and returns its id. */
	public synchronized long PlaceCreature(int kind, int hp, double lat, double lon) {
		Thing t = Place(m_creatures, kind, new double[] {lat, lon});
		// Overrides the HP the new thing got from Place.
		t.hp = hp;
		return t.id;
	}

	/** For tests: buries an item of the catalogue (amount: of gold) with its hot spot elsewhere, and returns its id. */
	public synchronized long Bury(int kind, int amount, double lat, double lon, double hotLat, double hotLon) {
		Thing t = Place(m_items, kind, new double[] {lat, lon});
		// Buried items are left out of the arena item counts in Arenas.
		t.buried = true;
		t.amount = amount;
		t.hotLat = hotLat;
		t.hotLon = hotLon;
		return t.id;
	}

	/** For tests: sets a player's EP on the server only, as if spent on another device. */
	public synchronized void SetEp(String name, int ep) {
		// Changes every account with that exact name. No client is told.
		for (Account a : m_accounts) if (a.name.equals(name)) a.ep = ep;
	}

	/** For tests: fills the free room of a player's backpack with items of one kind, on the server only. */
	public synchronized void Fill(String name, int itemId) {
		// Calls Give again and again until it returns null, for each account whose name matches.
		for (Account a : m_accounts) while (a.name.equals(name) && Give(a, itemId) != null);
	}

	/** For tests: moves a creature on the server only, as if it had walked off unseen. */
	public synchronized void MoveCreature(long id, double lat, double lon) {
		Thing t = Find(m_creatures, id);
		// Only the server's copy moves; no client is told.
		t.lat = lat;
		t.lon = lon;
	}

	/** For tests: sets a player's HP on the server only; 0 is a death that many seconds ago. */
	public synchronized void SetHp(String name, int hp, int secondsDead) {
		for (Account a : m_accounts) {
			if (a.name.equals(name)) {
				a.hp = hp;
				// deathTime is set even when hp is above 0, but UserInfo and Resurrect only look
				// at it while hp is 0 or less. For example, SetHp(name, 0, RESURRECT_WAIT) lets
				// the next RESURRECT_REQUEST succeed at once.
				a.deathTime = System.currentTimeMillis() - secondsDead * 1000L;
			}
		}
	}

	/** For tests: sets a player's XP on the server only. */
	public synchronized void SetXp(String name, int xp) {
		// Only the number changes: the level is not recomputed here.
		for (Account a : m_accounts) if (a.name.equals(name)) a.xp = xp;
	}

	/** For tests: the payload of the last request of this message id the server received, or null. */
	public synchronized byte[] Last(int id) {
		// Returns the stored array itself, not a copy.
		return m_last.get(id);
	}

	public void close() throws IOException {
		// Closing the listener makes accept() throw, which ends the accept thread. Closing each
		// client socket then ends its reader, which waits for this lock before removing itself
		// from m_conns.
		m_listener.close();
		synchronized (this) {
			for (Conn c : m_conns) c.m_socket.close();
		}
	}

	private void On(int id, boolean sessionFree, Handler handler) {
		// A later registration for the same id replaces the handler, but an id once marked
		// session-free stays so.
		m_handlers.put(id, handler);
		if (sessionFree) m_sessionFree.add(id);
	}

	private void Accept() {
		try {
			while (true) {
				// Added to m_conns under the lock before its thread starts, so close() reaches
				// every accepted connection.
				Conn c = new Conn(m_listener.accept());
				synchronized (this) {
					m_conns.add(c);
				}
				Thread t = new Thread(c, "standin-conn");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	void Send(Conn c, int id, AbstractOutputWriter msg) {
		// A null connection means the player is offline, so messages to offline players are simply
		// dropped.
		if (c == null) return;
		try {
			byte[] body = msg.toByteArray();
			ByteBuffer b = ByteBuffer.allocate(body.length + 6).order(ByteOrder.LITTLE_ENDIAN);
			// The size field counts the 2 id bytes too. For example, a 5-byte body gives an
			// 11-byte frame whose size field is 7.
			b.putInt(body.length + 2).putShort((short) id).put(body);
			synchronized (c.m_out) {
				c.m_out.write(b.array());
				c.m_out.flush();
			}
		} catch (IOException e) {
			// that client is gone; its reader ends the connection
		}
	}

	/** HP and EP come back at the healing and energy factors per hour, counted in steps of 6 minutes. */
	private static void Regen(Account a) {
		// Time is counted in whole 6-minute steps (360000 ms), and regenTime moves forward only by
		// those steps so the remainder carries over. After 13 minutes there are 2 steps and 1
		// minute is kept. The gain is steps × factor / 10 in integer arithmetic, so with a factor
		// of 15 that is 3. While dead the steps are still used up but nothing is regained.
		long steps = (System.currentTimeMillis() - a.regenTime) / 360000;
		a.regenTime += steps * 360000;
		if (a.hp > 0) {
			a.hp = (int) Math.min(a.maxHp, a.hp + steps * HEALING_FACTOR / 10);
			a.ep = (int) Math.min(a.maxEp, a.ep + steps * ENERGY_FACTOR / 10);
		}
	}

	private Account FindAccount(int snType, String snUserId) {
		// snType 0 never matches, so an account with snType 0 is never found by its social
		// identity, whatever its snUserId.
		for (Account a : m_accounts) if (a.snType != 0 && a.snType == snType && a.snUserId.equals(snUserId)) return a;
		return null;
	}

	private boolean NameTaken(String name) {
		// Case-insensitive, so "Galdorion" and "galdorion" count as the same name.
		for (Account a : m_accounts) if (a.name.equalsIgnoreCase(name)) return true;
		return false;
	}

	private void LogOut(Account a) {
		// Expects a.conn to be non-null. Every caller passes an account that is bound to a
		// connection.
		a.conn.acc = null;
		a.conn = null;
		Others(a, VIEWPORT_USER_LOGGED_OUT, ViewportUserLoggedOut.newBuilder().setUserId(a.id).build());
	}

	private void GameServerInfo(Conn c, byte[] d) throws IOException {
		// The request carries nothing used; parsing it still rejects a malformed payload. The
		// reply names this server's own address, so the client comes back here as its game server.
		GetGameServerInfoRequest.parseFrom(d);
		Send(c, GET_GAME_SERVER_INFO_RESPONSE, GetGameServerInfoResponse.newBuilder()
				.setIp(m_listener.getInetAddress().getHostAddress()).setPort(getPort()).build());
	}

	private void CheckUserName(Conn c, byte[] d) throws IOException {
		CheckUserNameExistRequest r = CheckUserNameExistRequest.parseFrom(d);
		// The user name is looked up as the snUserId of that social network type.
		Send(c, CHECK_USERNAME_EXIST_RESPONSE, CheckUserNameExistResponse.newBuilder()
				.setExist(FindAccount(r.getSnType().getSnType(), r.getUserName()) != null).build());
	}

	private void CheckPublicUserName(Conn c, byte[] d) throws IOException {
		String name = CheckPublicUserNameExistRequest.parseFrom(d).getUserName();
		Send(c, CHECK_PUBLIC_USERNAME_EXIST_RESPONSE, CheckPublicUserNameExistResponse.newBuilder().setExist(NameTaken(name)).build());
	}

	private void CheckEmail(Conn c, byte[] d) throws IOException {
		String email = CheckEmailExistRequest.parseFrom(d).getEmail();
		boolean exist = false;
		// Accounts with an empty stored email never match; the comparison ignores case.
		for (Account a : m_accounts) exist |= !a.email.isEmpty() && a.email.equalsIgnoreCase(email);
		Send(c, CHECK_EMAIL_EXIST_RESPONSE, CheckEmailExistResponse.newBuilder().setExist(exist).build());
	}

	/** Four free names: male and female for the day and the night race. */
	private void RandomElvesNames(Conn c, byte[] d) throws IOException {
		GenerateRandomElvesNamesRequest.parseFrom(d);
		String[] names = new String[4];
		for (int i = 0; i < 4; i++) {
			// Draws again until the name is free among all accounts and differs from the names
			// already picked in this answer. Names 0 and 1 (day and night elf) end in "ion", names
			// 2 and 3 in "wen".
			do {
				names[i] = NAME_PARTS[RND.nextInt(NAME_PARTS.length)] + NAME_PARTS[RND.nextInt(NAME_PARTS.length)].toLowerCase()
						+ (i < 2 ? "ion" : "wen");
			} while (NameTaken(names[i]) || Arrays.asList(names).subList(0, i).contains(names[i]));
		}
		Send(c, GENERATE_RANDOM_ELVES_NAMES_RESPONSE, GenerateRandomElvesNamesResponse.newBuilder().setWhiteElfName(names[0])
				.setBlackElfName(names[1]).setWhiteElfenName(names[2]).setBlackElfenName(names[3]).build());
	}

	private void CreateAccount(Conn c, byte[] d) throws IOException {
		CreateAccountRequest r = CreateAccountRequest.parseFrom(d);
		CreateAccountResponse.Builder b = CreateAccountResponse.newBuilder();
		// The social identity is checked before the user name, so a duplicate of both gets the
		// first error.
		if (FindAccount(r.getSnType().getSnType(), r.getSnUserId()) != null) {
			b.setError("User already exists.");
		} else if (NameTaken(r.getUserName())) {
			b.setError("User name already exists.");
		} else {
			Account a = new Account();
			// Ids go 1, 2, 3 in creation order for as long as the list only grows.
			a.id = m_accounts.size() + 1;
			a.snType = r.getSnType().getSnType();
			a.snUserId = r.getSnUserId();
			// The MD5 form is kept when the client sends one; otherwise the plain password. Login
			// later compares against whichever was kept.
			a.password = r.getPasswordMd5().isEmpty() ? r.getPassword() : r.getPasswordMd5();
			a.name = r.getUserName();
			a.email = r.getEmail();
			a.gender = r.getGender();
			a.race = r.getRaceType();
			// A new player starts at home.
			a.lat = a.homeLat = r.getHome_latitude();
			a.lon = a.homeLon = r.getHome_longitude();
			m_accounts.add(a);
			// Three starting items; Give's result is ignored.
			for (int item : new int[] {30, 11, 32}) Give(a, item);
			b.setUserId(a.id);
		}
		Send(c, CREATE_ACCOUNT_RESPONSE, b.build());
	}

	/** Logs in with the credentials stored at creation or registration. */
	private void Login(Conn c, byte[] d) throws IOException {
		LoginRequest r = LoginRequest.parseFrom(d);
		Account a = FindAccount(r.getSnType().getSnType(), r.getSnUserId());
		// A request without the MD5 field logs in with an empty password.
		String password = r.hasPasswordMd5() ? r.getPasswordMd5() : "";
		// A Facebook or VK account signs in with a new access token each time; the stand-in can't ask the network to check it.
		boolean social = a != null && (a.snType == SNType.SNTypeEnum.FACEBOOK || a.snType == SNType.SNTypeEnum.VK);
		// Facebook and VK accounts pass with any non-empty password. Others must match the stored
		// string exactly. A failure carries user id 0 and session -1.
		if (a == null || (social ? password.isEmpty() : !a.password.equals(password))) {
			Send(c, LOGIN_RESPONSE, LoginResponse.newBuilder().setUserId(0).setSessionId(-1).setLatitude(0).setLongitude(0)
					.setErrorMessage(a == null ? "User doesn't exist." : "Wrong password.").build());
			return;
		}
		// The other connection is told and unbound, but its socket stays open. From then on it is
		// limited to session-free requests.
		if (a.conn != null && a.conn != c) {
			Send(a.conn, LOGGED_IN_FROM_SOMEWHERE_ELSE, LoggedInFromSomewhereElse.newBuilder()
					.setIp(c.m_socket.getInetAddress().getHostAddress()).build());
			a.conn.acc = null;
		}
		// A connection that was logged in as a different account logs that one out first, so other
		// players see it leave.
		if (c.acc != null && c.acc != a) LogOut(c.acc);
		a.conn = c;
		c.acc = a;
		// The mask clears the sign bit, so the session id is never negative.
		a.session = RND.nextLong() & Long.MAX_VALUE;
		Populate(a.lat, a.lon);
		LoginResponse.Builder b = LoginResponse.newBuilder().setUserId(a.id).setSessionId(a.session).setLatitude(a.lat)
				.setLongitude(a.lon).setBearing(Bearing.newBuilder().setBearing(a.bearing).build()).setIsAlive(a.hp > 0)
				.setStringTableUpdateAvailable(r.getStringTableVersion() != STRING_TABLE_VERSION);
		// Sent only while the teleport still lasts.
		if (a.teleportedUntil > System.currentTimeMillis()) b.setTeleportedUntil(Seconds(a.teleportedUntil));
		Send(c, LOGIN_RESPONSE, b.build());
		// Sent after the reply, so the client learns its own login before others hear of it.
		Others(a, VIEWPORT_USER_LOGGED_IN, ViewportUserLoggedIn.newBuilder().setUser(UserOf(a)).build());
	}

	private void KeepAlive(Conn c, byte[] d) throws IOException {
		KeepAliveRequest.parseFrom(d);
		Send(c, KEEP_ALIVE_RESPONSE, KeepAliveResponse.newBuilder().setStub(0).build());
	}

	/** The names the server hands out (items, creatures, arenas) are the keys; German ("DE") has its own creature names, other languages keep the names. */
	private void StringTable(Conn c, byte[] d) throws IOException {
		// Only the exact code "DE" is German.
		boolean german = GetStringTableRequest.parseFrom(d).getLanguageCode().equals("DE");
		GetStringTableResponse.Builder b = GetStringTableResponse.newBuilder().setVersion(STRING_TABLE_VERSION);
		for (String[] names : new String[][] {ITEM_NAMES, CREATURE_NAMES, ARENA_NAMES}) {
			for (int i = 0; i < names.length; i++) {
				// CREATURE_NAMES_DE is indexed in parallel with CREATURE_NAMES, so the two arrays
				// must keep the same order and length.
				String value = german && names == CREATURE_NAMES ? CREATURE_NAMES_DE[i] : names[i];
				b.addElementValues(StringTableValue.newBuilder().setStr(names[i]).setValue(value).build());
			}
		}
		Send(c, GET_STRING_TABLE_RESPONSE, b.build());
	}

	private void Logout(Conn c, byte[] d) throws IOException {
		LogoutRequest.parseFrom(d);
		// No reply is sent. The connection stays open, limited to session-free requests.
		LogOut(c.acc);
	}

	/** Gives a guest account the new credentials, unless another account has them. */
	private void RegisterAccount(Conn c, byte[] d) throws IOException {
		RegisterAccountRequest r = RegisterAccountRequest.parseFrom(d);
		// Registration changes the logged-in account in place, so its id, items and position stay.
		Account me = c.acc;
		int snType = r.getSnType().getSnType();
		// Fails if any account, this one included, already holds that social identity.
		RegisterAccountResponse.Builder b = RegisterAccountResponse.newBuilder().setSuccess(FindAccount(snType, r.getSnUserId()) == null);
		// Reads the flag back from a built copy, since the builder is not queried directly.
		if (b.build().getSuccess()) {
			me.snType = snType;
			me.snUserId = r.getSnUserId();
			me.email = r.getEmail();
			me.password = r.getPasswordMd5().isEmpty() ? r.getPassword() : r.getPasswordMd5();
			// Echoes the stored password in the MD5 field, whether it came as MD5 or plain.
			b.setSnUserId(me.snUserId).setSnType(snType).setPasswordMd5(me.password);
		}
		Send(c, REGISTER_ACCOUNT_RESPONSE, b.build());
	}

	private void UserInfo(Conn c, byte[] d) throws IOException {
		GetUserInfoRequest.parseFrom(d);
		Account a = c.acc;
		long now = System.currentTimeMillis();
		// The daily bonus is available while bonusDay differs from today's ISO date. The
		// mini-teleport cost is 2 × level, capped at 10: level 3 pays 6, level 7 pays 10.
		GetUserInfoResponse.Builder b = GetUserInfoResponse.newBuilder().setUserName(a.name).setGender(GenderOf(a.gender))
				.setRaceType(RaceOf(a.race)).setHome_latitude(a.homeLat).setHome_longitude(a.homeLon).setLatitude(a.lat)
				.setLongitude(a.lon).setLevel(a.level).setGold(a.gold).setGems(a.gems).setIsAlive(a.hp > 0).setEp(a.ep)
				.setMaxEp(a.maxEp).setHp(a.hp).setMaxHp(a.maxHp).setXp(a.xp).setCanChangeHome(a.canChangeHome)
				.setDefenseTarget(Target(a.defense)).setBearing(Bearing.newBuilder().setBearing(a.bearing).build())
				.setScanRange(SCAN_RANGE).setDigRange(DIG_RANGE).setHealingFactor(HEALING_FACTOR).setEnergyFactor(ENERGY_FACTOR)
				.setNextLevelXp(NextLevelXp(a.level)).setPrevLevelXp(NextLevelXp(a.level - 1)).setHomeRange(HOME_RANGE)
				.setAttackRange(ATTACK_RANGE).setHasDailyBonus(!LocalDate.now().toString().equals(a.bonusDay)).setEpCostScan(1)
				.setEpCostDig(1).setEpCostMiniTeleport(Math.min(10, 2 * a.level)).setSecondsAfterDeathForResurrect(RESURRECT_WAIT)
				.setInvisibleUntil(Seconds(a.invisibleUntil)).setItemsIds(UserOf(a).getItemsIds());
		// Seconds since death are sent only while the player is dead.
		if (a.hp <= 0) b.setSecondsFromDeathTime((int) ((now - a.deathTime) / 1000));
		if (a.teleportedUntil > now) {
			b.setTeleportationLatitude(a.tpLat).setTeleportationLongitude(a.tpLon).setTeleportedUntil(Seconds(a.teleportedUntil));
		}
		// lastAchv below 0 means no achievement is recorded, and arenaId -1 means the player is in
		// no arena.
		if (a.lastAchv >= 0) b.setLastFinishedAchievementId(a.lastAchv);
		if (a.arenaId != -1) b.setArenaId(a.arenaId);
		Send(c, GET_USER_INFO_RESPONSE, b.setClientVersion(m_clientVersion).build());
	}

	private void HpAndEp(Conn c, byte[] d) throws IOException {
		GetUserHpAndEpRequest.parseFrom(d);
		Send(c, GET_USER_HP_AND_EP_RESPONSE, GetUserHpAndEpResponse.newBuilder().setHp(c.acc.hp).setEp(c.acc.ep).build());
	}

	private void GoldAndGems(Conn c, byte[] d) throws IOException {
		GetUserGoldAndGemsRequest.parseFrom(d);
		Send(c, GET_USER_GOLD_AND_GEMS_RESPONSE, GetUserGoldAndGemsResponse.newBuilder().setGold(c.acc.gold).setGems(c.acc.gems).build());
	}

	private void UserExInfo(Conn c, byte[] d) throws IOException {
		// An unknown user id gets no reply at all. A player counts as online when connected or
		// when its snType is 0.
		Account a = Player(GetUserExInfoRequest.parseFrom(d).getUserId());
		if (a != null) {
			Send(c, GET_USER_EX_INFO_RESPONSE, GetUserExInfoResponse.newBuilder().setUserId(a.id).setGold(a.gold).setGems(a.gems)
					.setXp(a.xp).setHp(a.hp).setEp(a.ep).setMaxHp(a.maxHp).setMaxEp(a.maxEp).setLatitude(a.lat).setLongitude(a.lon)
					.setLevel(a.level).setIsOnline(a.conn != null || a.snType == 0).build());
		}
	}

	private void UserExInfoWithItems(Conn c, byte[] d) throws IOException {
		Account a = Player(GetUserExInfoWithItemsRequest.parseFrom(d).getUserId());
		if (a != null) {
			GetUserExInfoWithItemsResponse.Builder b = GetUserExInfoWithItemsResponse.newBuilder().setUserId(a.id).setGold(a.gold)
					.setGems(a.gems).setXp(a.xp).setHp(a.hp).setEp(a.ep).setHasWeapon(false);
			// Items in STORAGE or ONLINE_STORAGE are left out. hasWeapon is read back from the
			// builder so that once one item sets it, later items cannot clear it.
			for (Owned o : a.items) {
				if (o.slot != STORAGE && o.slot != ONLINE_STORAGE) {
					b.addElementItems(UserExInfoItem.newBuilder().setItemId(o.itemId).setItemSlot(SlotOf(o.slot, 0, 0)).build());
					b.setHasWeapon(b.build().getHasWeapon() || ItemRow(o.itemId)[1] == 3);
				}
			}
			Send(c, GET_USER_EX_INFO_WITH_ITEMS_RESPONSE, b.build());
		}
	}

	private void DailyBonus(Conn c, byte[] d) throws IOException {
		CollectDailyBonusRequest.parseFrom(d);
		String today = LocalDate.now().toString();
		// Once per local calendar date: a second claim the same day gets 0 gold and success false.
		// For example, level 5 collects 20 + 10 × 5 = 70 gold.
		boolean success = !today.equals(c.acc.bonusDay);
		int gold = success ? 20 + 10 * c.acc.level : 0;
		c.acc.bonusDay = today;
		c.acc.gold += gold;
		Send(c, COLLECT_DAILY_BONUS_RESPONSE, CollectDailyBonusResponse.newBuilder().setGold(gold).setSuccess(success).build());
	}

	private void HomeLocation(Conn c, byte[] d) throws IOException {
		UpdateHomeLocationRequest r = UpdateHomeLocationRequest.parseFrom(d);
		// Each grant of canChangeHome allows one move; Purchase grants it again through a
		// change_home product.
		boolean success = c.acc.canChangeHome;
		if (success) {
			c.acc.homeLat = r.getHome_latitude();
			c.acc.homeLon = r.getHome_longitude();
			c.acc.canChangeHome = false;
		}
		Send(c, UPDATE_HOME_LOCATION_RESPONSE, UpdateHomeLocationResponse.newBuilder().setSuccess(success).build());
	}

	private void Resurrect(Conn c, byte[] d) throws IOException {
		ResurrectRequest.parseFrom(d);
		Account a = c.acc;
		ResurrectResponse.Builder b = ResurrectResponse.newBuilder().setSuccess(false);
		// Checked in this order: alive, then too early (RESURRECT_WAIT is in seconds), then
		// success. Only HP is restored; EP and position stay.
		if (a.hp > 0) {
			b.setError("User is alive.");
		} else if (System.currentTimeMillis() - a.deathTime < RESURRECT_WAIT * 1000L) {
			b.setError("Resurrect before time");
		} else {
			a.hp = a.maxHp;
			b.setSuccess(true);
		}
		Send(c, RESURRECT_RESPONSE, b.build());
	}

	/**
	 * An ARENAS row holds the id at [0], the two box corners at [1]–[4] as InBox takes them, min
	 * and max level at [5] and [6], and max users at [7]. Returns -1 for an unknown id.
	 */
	private int ArenaIndex(int arenaId) {
		for (int i = 0; i < ARENAS.length; i++) if (ARENAS[i][0] == arenaId) return i;
		return -1;
	}

	private void Arenas(Conn c, byte[] d) throws IOException {
		GetArenasRequest.parseFrom(d);
		GetArenasResponse.Builder b = GetArenasResponse.newBuilder();
		for (int i = 0; i < ARENAS.length; i++) {
			double[] r = ARENAS[i];
			int users = 0, creatures = 0, items = 0;
			// Counts every account marked in the arena, connected or not. Creatures count by
			// position in the box; items count only when not buried.
			for (Account a : m_accounts) users += a.arenaId == r[0] ? 1 : 0;
			for (Thing t : m_creatures) creatures += InBox(t.lat, t.lon, r[1], r[2], r[3], r[4]) ? 1 : 0;
			for (Thing t : m_items) items += !t.buried && InBox(t.lat, t.lon, r[1], r[2], r[3], r[4]) ? 1 : 0;
			b.addElementArenas(ArenaInfo.newBuilder().setArena(ArenaOf(i)).setUsersCount(users).setCreaturesCount(creatures)
					.setItemsCount(items).setMinLevel((int) r[5]).setMaxLevel((int) r[6]).setMaxUsersCount((int) r[7]).build());
		}
		Send(c, GET_ARENAS_RESPONSE, b.build());
	}

	/** Puts the player at a random place inside the arena, if the level fits and there is room. */
	private void EnterArena(Conn c, byte[] d) throws IOException {
		int arenaId = TeleportToArenaRequest.parseFrom(d).getArenaId(), index = ArenaIndex(arenaId), users = 0;
		Account me = c.acc;
		// The count includes offline accounts still marked in the arena.
		for (Account a : m_accounts) users += a.arenaId == arenaId ? 1 : 0;
		TeleportToArenaResponse.Builder b = TeleportToArenaResponse.newBuilder().setArenaId(arenaId).setSuccess(false);
		// An unknown arena, a dead player, a level outside [5]..[6], or a full arena all get the
		// same error.
		if (index < 0 || me.hp <= 0 || me.level < ARENAS[index][5] || me.level > ARENAS[index][6] || users >= ARENAS[index][7]) {
			b.setError("Can't enter the arena.");
		} else {
			double[] r = ARENAS[index];
			me.arenaId = arenaId;
			// 0.25 + a random value in [0, 0.5) keeps the player in the middle half of each span.
			// For example, a box from lat 10 to 20 gives a latitude between 12.5 and 17.5.
			me.lat = r[1] + (r[3] - r[1]) * (0.25 + RND.nextDouble() / 2);
			me.lon = r[2] + (r[4] - r[2]) * (0.25 + RND.nextDouble() / 2);
			// Entering an arena ends any mini-teleport.
			me.teleportedUntil = 0;
			Populate(me.lat, me.lon);
			b.setSuccess(true).setLatitude(me.lat).setLongitude(me.lon);
			Others(me, UPDATE_USER_LOCATION, UpdateUserLocation.newBuilder().setUser(UserOf(me)).setArenaId(arenaId)
					.setArenaName(ARENA_NAMES[index]).build());
		}
		Send(c, TELEPORT_TO_ARENA_RESPONSE, b.build());
	}

	private void LeaveArena(Conn c, byte[] d) throws IOException {
		LeaveArenaRequest r = LeaveArenaRequest.parseFrom(d);
		Account me = c.acc;
		LeaveArenaResponse.Builder b = LeaveArenaResponse.newBuilder().setArenaId(r.getArenaId()).setSuccess(me.arenaId == r.getArenaId());
		if (me.arenaId != r.getArenaId()) {
			b.setError("Not in the arena.");
		} else {
			me.arenaId = -1;
			// The position after leaving is whatever the client sends.
			me.lat = r.getLatitude();
			me.lon = r.getLongitude();
			Populate(me.lat, me.lon);
			b.setLatitude(me.lat).setLongitude(me.lon);
			Others(me, UPDATE_USER_LOCATION, UpdateUserLocation.newBuilder().setUser(UserOf(me)).setLeaveArena(true).build());
		}
		Send(c, LEAVE_ARENA_RESPONSE, b.build());
	}

	/** Winners by elves killed in the arena in the last day, week, month or all time (time ranges 1-4); time range 5 lists the players now in the arena. */
	private void ArenaInfo(Conn c, byte[] d) throws IOException {
		GetArenaInfoRequest r = GetArenaInfoRequest.parseFrom(d);
		// The time range picks days back: 0 gives 0 (now), 1 gives 1, 2 gives 7, 3 gives 30, and 4
		// or more gives 100000, which means all time. Range 5 uses the all-time window for its
		// counts.
		long since = System.currentTimeMillis() - new long[] {0, 1, 7, 30, 100000}[Math.min(r.getTimeRange(), 4)] * 86400000L;
		Map<Account, Integer> victories = new HashMap<Account, Integer>();
		for (Account a : m_accounts) {
			int n = 0;
			// A win is {arena id, time in ms}.
			for (long[] win : a.wins) n += win[0] == r.getArenaId() && win[1] >= since ? 1 : 0;
			// For range 5, connected players now in the arena are listed even with no wins.
			// Otherwise only players with at least one win are listed.
			if (r.getTimeRange() == 5 ? a.arenaId == r.getArenaId() && a.conn != null : n > 0) victories.put(a, n);
		}
		List<Account> winners = new ArrayList<Account>(victories.keySet());
		// Most victories first; equal counts come in HashMap order.
		winners.sort((x, y) -> victories.get(y) - victories.get(x));
		GetArenaInfoResponse.Builder b = GetArenaInfoResponse.newBuilder().setArenaId(r.getArenaId()).setTimeRange(r.getTimeRange());
		for (Account a : winners) {
			b.addElementWinners(LeaderBoardUserInfo.newBuilder().setUserId(a.id).setUserName(a.name).setRaceType(RaceOf(a.race))
					.setGender(GenderOf(a.gender)).setLevel(a.level).setVictoriesCount(victories.get(a)).build());
		}
		Send(c, GET_ARENA_INFO_RESPONSE, b.build());
	}

	/** A private message goes to the recipient, a public one to every connected player, the sender included. */
	private void SendChat(Conn c, byte[] d) throws IOException {
		SendChatRequest r = SendChatRequest.parseFrom(d);
		Account me = c.acc, to = null;
		// A recipient id that matches no account leaves to null: the message is still private but
		// reaches no one.
		for (Account a : m_accounts) if (r.hasRecipientId() && a.id == r.getRecipientId()) to = a;
		ChatMessage.Builder[] copies = new ChatMessage.Builder[2];
		for (int i = 0; i < 2; i++) {
			// The message id is the list size plus one, taken before the add, which keeps id − 1
			// as its index in m_chat and m_chatTimes.
			copies[i] = ChatMessage.newBuilder().setMessageId(m_chat.size() + 1).setUserId(me.id).setUserName(me.name)
					.setRaceType(RaceOf(me.race)).setGender(GenderOf(me.gender)).setLevel(me.level).setMessage(r.getMessage())
					.setLatitude(r.getLatitude()).setLongitude(r.getLongitude()).setIsPrivateMessage(r.hasRecipientId()).setSecondsFromMessage(0);
		}
		// Built before the recipient is set, so the copy sent out carries the sender's name and no
		// recipient id.
		ChatMessage m = copies[0].build();
		// The sender's copy names the recipient instead of the sender. ChatHistory uses the
		// recipient id on it to tell private messages apart.
		if (to != null) copies[1].setRecipientId(to.id).setUserName(to.name);
		m_chat.add(copies);
		m_chatTimes.add(System.currentTimeMillis());
		Send(c, SEND_CHAT_RESPONSE, SendChatResponse.newBuilder().setSuccess(true).setMessageId(m.getMessageId()).build());
		for (Account a : m_accounts) {
			// A private message goes to the recipient only, so the sender gets only the
			// SEND_CHAT_RESPONSE. A public one goes to every connected account.
			if (a.conn != null && (r.hasRecipientId() ? a == to : true)) Send(a.conn, CHAT_MESSAGE, m);
		}
	}

	/** The player's private messages, newest first. */
	private void ChatHistory(Conn c, byte[] d) throws IOException {
		GetChatHistoryRequest.parseFrom(d);
		GetChatHistoryResponse.Builder b = GetChatHistoryResponse.newBuilder();
		// Walks backwards for newest first. The age is recomputed on each request and written into
		// the stored builders.
		for (int i = m_chat.size() - 1; i >= 0; i--) {
			int age = (int) ((System.currentTimeMillis() - m_chatTimes.get(i)) / 1000);
			ChatMessage[] m = {m_chat.get(i)[0].setSecondsFromMessage(age).build(), m_chat.get(i)[1].setSecondsFromMessage(age).build()};
			// The recipient gets the copy with the sender's name, and the sender gets the copy
			// with the recipient's name. A message to oneself matches the first branch. Public
			// messages are never listed.
			if (m[1].hasRecipientId() && m[1].getRecipientId() == c.acc.id) b.addElementMessages(m[0]);
			else if (m[1].hasRecipientId() && m[0].getUserId() == c.acc.id) b.addElementMessages(m[1]);
		}
		Send(c, GET_CHAT_HISTORY_RESPONSE, b.build());
	}

	private void ReportChat(Conn c, byte[] d) throws IOException {
		ReportChatMessageRequest r = ReportChatMessageRequest.parseFrom(d);
		long id = r.getMessageId();
		// Succeeds only for an existing id whose author is the reported user. Nothing is stored.
		boolean success = id > 0 && id <= m_chat.size() && m_chat.get((int) id - 1)[0].build().getUserId() == r.getUserId();
		Send(c, REPORT_CHAT_MESSAGE_RESPONSE, ReportChatMessageResponse.newBuilder().setSuccess(success).build());
	}

	private void Achievements(Conn c, byte[] d) throws IOException {
		GetUserAchvsRequest.parseFrom(d);
		GetUserAchvsResponse.Builder b = GetUserAchvsResponse.newBuilder();
		// In the map's iteration order.
		for (AchvInfo a : c.acc.achvs.values()) b.addElementAchvs(a);
		Send(c, GET_USER_ACHVS_RESPONSE, b.build());
	}

	/** Stores the progress sent; an achievement sent with its rewards is finished and pays them. */
	private void UpdateAchievements(Conn c, byte[] d) throws IOException {
		UpdateUserAchvsRequest r = UpdateUserAchvsRequest.parseFrom(d);
		Account me = c.acc;
		UpdateUserAchvsResponse.Builder b = UpdateUserAchvsResponse.newBuilder();
		int xp = 0;
		for (Object o : r.getAchvs()) {
			UpdateUserAchv u = (UpdateUserAchv) o;
			// An entry sent with XP counts as finished. Its old entry is removed either way, and
			// its next achievement, if any, starts at progress 0.
			boolean finished = u.hasXp();
			me.achvs.remove(u.getAchvId());
			if (finished) {
				xp += u.getXp();
				me.gold += u.getGold();
				me.gems += u.getGems();
				if (u.hasNextActiveAchvId()) {
					me.achvs.put(u.getNextActiveAchvId(), AchvInfo.newBuilder().setId(u.getNextActiveAchvId()).setProgress(0).build());
				}
			} else {
				me.achvs.put(u.getAchvId(), AchvInfo.newBuilder().setId(u.getAchvId()).setProgress(u.getProgress())
						.setTasksProgress(u.getTasksProgress()).build());
			}
			b.addElementStatuses(UpdateUserAchvStatus.newBuilder().setAchvId(u.getAchvId()).setSuccess(true).setIsFinished(finished).build());
		}
		if (r.hasLastFinishedAchievementId()) me.lastAchv = r.getLastFinishedAchievementId();
		Send(c, UPDATE_USER_ACHVS_RESPONSE, b.build());
		// The total XP is added after the response has been sent, so anything AddXp sends arrives
		// after it.
		AddXp(me, xp);
	}

	private void Nonce(Conn c, byte[] d) throws IOException {
		AndroidGetNonceRequest.parseFrom(d);
		// Never 0, because 0 means no nonce is held. A new request replaces any earlier nonce.
		c.acc.nonce = 1 + RND.nextInt(Integer.MAX_VALUE - 1); // fits the int the client sends back when it drops a nonce
		Send(c, ANDROID_GET_NONCE_RESPONSE, AndroidGetNonceResponse.newBuilder().setNonce(c.acc.nonce).build());
	}

	private void DeleteNonce(Conn c, byte[] d) throws IOException {
		// Succeeds only when a nonce is held and the request names it; the nonce is then cleared.
		boolean known = c.acc.nonce != 0 && AndroidDeleteNonceRequest.parseFrom(d).getNonce() == c.acc.nonce;
		c.acc.nonce = known ? 0 : c.acc.nonce;
		Send(c, ANDROID_DELETE_NONCE_RESPONSE, AndroidDeleteNonceResponse.newBuilder().setSuccess(known).build());
	}

	/** Pays the purchased orders of signed data that carries the nonce this player was given; anything else gets no answer. */
	private void Purchase(Conn c, byte[] d) throws IOException {
		AndroidPurchaseRequest r = AndroidPurchaseRequest.parseFrom(d);
		Account me = c.acc;
		Matcher nonce = Pattern.compile("\"nonce\"\\s*:\\s*(-?\\d+)").matcher(r.getSignedData());
		// Only the first "nonce" value in the signed data counts, and the signature is only
		// checked for being non-empty.
		if (r.getSignature().isEmpty() || !nonce.find() || Long.parseLong(nonce.group(1)) != me.nonce || me.nonce == 0) return;
		// Cleared before the orders are paid, so the same signed data pays nothing a second time.
		me.nonce = 0;
		AndroidPurchaseResponse.Builder b = AndroidPurchaseResponse.newBuilder();
		// Each brace pair with no braces inside is taken as one order.
		Matcher order = Pattern.compile("\\{[^{}]*\\}").matcher(r.getSignedData());
		while (order.find()) {
			String product = Field(order.group(), "productId"), notification = Field(order.group(), "notificationId");
			// Only purchaseState 0 followed by a non-digit pays, as in "0," or "0}".
			if (product == null || !order.group().matches("(?s).*\"purchaseState\"\\s*:\\s*0\\D.*")) continue;
			Matcher amount = Pattern.compile("products\\.(gold|gems)_(\\d+)(k?)").matcher(product);
			if (amount.find()) {
				// "products.gold_500" pays 500 gold and "products.gems_2k" pays 2000 gems. The
				// pattern may sit anywhere in the product id.
				int n = Integer.parseInt(amount.group(2)) * (amount.group(3).isEmpty() ? 1 : 1000);
				me.gold += amount.group(1).equals("gold") ? n : 0;
				me.gems += amount.group(1).equals("gems") ? n : 0;
			}
			// canChangeHome is only ever set here, never cleared, and each add_storage order adds
			// one row of storage.
			me.canChangeHome |= product.endsWith(".change_home");
			me.storageHeight += product.endsWith(".add_storage") ? 1 : 0;
			if (notification != null) b.addElementNotificationId(notification);
		}
		Send(c, ANDROID_PURCHASE_RESPONSE, b.setGold(me.gold).setGems(me.gems).setCanChangeHome(me.canChangeHome)
				.setStorageHeight(me.storageHeight).build());
	}

	private static String Field(String json, String name) {
		// Finds the first string-valued field of that name. A number or other non-string value
		// gives null, and an escaped quote cuts the value short.
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}
}
