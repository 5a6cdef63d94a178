package com.evdarix.tq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.evdarix.tq.dialog.MenuDialog;
import com.evdarix.tq.protocol.CreateAccountRequest;
import com.evdarix.tq.protocol.CreateAccountResponse;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.LoginRequest;
import com.evdarix.tq.protocol.LoginResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.RaceType;
import com.evdarix.tq.protocol.SNType;
import com.evdarix.tq.utils.DeviceUuidFactory;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import standin.GameServer;

/**
 * Runs the app as its host does: the stand-in game server on this machine, a location fix, the
 * store's billing service, and the launcher activity, with the activities it starts for a result
 * started in turn and their results handed back.
 */
public class GameRun {

	public static final double LATITUDE = 52.5200, LONGITUDE = 13.4050;

	/** One server a process: the client reads its address once. */
	private static GameServer s_server;
	private static boolean s_launched;

	public final GameServer server;
	public final MarketBillingServiceStandIn store;
	/** The server's id of the account made last (the returning player's when Returning comes last). */
	public int userId;
	/** Prints each screen and dialog shown, with its texts, as it changes. */
	public boolean print;
	private String m_lastScreen;
	private boolean m_launcherStopped;
	private long m_drawn;
	private final List<ActivityController<? extends Activity>> m_stack = new ArrayList<>();
	/** The intent each activity was started with for a result by the one below it (forwarded: the one below it was), or null. */
	private final List<Intent> m_requests = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> m_services = new HashMap<>();
	private int m_lastStartId;

	private GameRun(GameServer server) {
		this.server = server;
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		// As the system does for an app that targets API 12 or lower: execute() runs AsyncTasks on the pool, not one after another.
		if (app.getApplicationInfo().targetSdkVersion <= 12) {
			AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		shadowApp.grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		store = new MarketBillingServiceStandIn(app);
		shadowApp.setComponentNameAndServiceForBindService(MarketBillingServiceStandIn.COMPONENT_NAME, store);
		LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		MoveTo(LATITUDE, LONGITUDE);
	}

	/** Starts the stand-in server, points the client at it and returns before the app starts. */
	public static GameRun Prepare() throws Exception {
		if (s_server == null) {
			s_server = GameServer.start(0);
		}
		GameServer server = s_server;
		System.setProperty("tq.server.ip", "127.0.0.1");
		System.setProperty("tq.server.port", String.valueOf(server.getPort()));
		System.setProperty("tq.resources.url", "http://127.0.0.1:" + server.getPort() + "/resources/");
		System.setProperty("tq.store.icons.url", "http://127.0.0.1:" + server.getPort() + "/icons/");
		System.setProperty("tq.vk.api.url", "http://127.0.0.1:" + server.getPort() + "/vk/");
		return new GameRun(server);
	}

	/** Launches GameActivity as the launcher does: once a process, as the app's state is static. */
	public GameRun Launch() {
		if (s_launched) {
			throw new IllegalStateException("The app starts once a process: one launching test a class");
		}
		s_launched = true;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), GameActivity.class));
		m_stack.add(Robolectric.buildActivity(GameActivity.class, intent).setup());
		m_requests.add(null);
		return this;
	}

	/** A new location fix from GPS. */
	public void MoveTo(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(lm).simulateLocation(location);
	}

	public Activity Top() {
		return m_stack.get(m_stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T Top(Class<T> type) {
		return type.isInstance(Top()) ? (T) Top() : null;
	}

	/** Taps the view with this id in the dialog in front, else on the top screen, as a finger does, once it takes taps (ButtonView drops them for 500 ms after one). */
	public void Tap(int id) {
		Until("view " + Top().getResources().getResourceEntryName(id) + " to take a tap", () -> View(id) != null && View(id).isClickable());
		Tap(View(id));
	}

	/** A finger's tap on the middle of the view, given to its window; the view has to show whole inside its window and the panels that hold it. */
	public void Tap(View view) {
		Until("the view laid out" + (view instanceof ButtonView ? " and taking taps" : ""),
				() -> view.isShown() && view.getWidth() > 0 && (!(view instanceof ButtonView) || view.isClickable()));
		Rect seen = new Rect();
		if (!view.isShown() || !view.getGlobalVisibleRect(seen) || seen.width() < view.getWidth() || seen.height() < view.getHeight()) {
			throw new AssertionError("No finger reaches " + view + " (" + view.getWidth() + "x" + view.getHeight() + "): "
					+ (view.isShown() ? seen.toShortString() : "hidden") + " of it shows; on screen: " + Screen());
		}
		Tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View View(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		return view != null ? view : Top().findViewById(id);
	}

	/** The text of the last toast shown, or null. */
	public static String Toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** Lets the main looper, the socket and time run until the condition holds; fails after 20 s. */
	public void Until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what + "; on screen: " + Screen());
			}
			Step();
		}
	}

	/** Lets the app run for the given time. */
	public void Run(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Step();
		}
	}

	private void Step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		FollowActivities();
		RunServices();
		// The display draws the screen (about ten frames a second here): map objects become visible, and tappable, when drawn.
		View window = Top().getWindow().getDecorView();
		if (SystemClock.uptimeMillis() - m_drawn >= 100 && window.getWidth() > 0 && window.getHeight() > 0) {
			m_drawn = SystemClock.uptimeMillis();
			// As the display's draw does, the frame's time moves view animations on (panels sliding, the tooltip).
			ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", m_drawn);
			window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		if (print) {
			String screen = Screen();
			if (!screen.equals(m_lastScreen)) {
				System.out.println(screen);
				m_lastScreen = screen;
			}
		}
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Runs what the app started with startService as the system does: one instance a service, until it stops itself. */
	private void RunServices() {
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (intent.getComponent() == null) {
				continue; // a bind, which bindService answers
			}
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = m_services.get(name);
			if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
				if (service != null) {
					service.destroy();
				}
				try {
					service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				m_services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++m_lastStartId);
		}
	}

	/** Starts what the top activity started and hands a finished activity's result back. */
	private void FollowActivities() {
		Activity top = Top();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (started != null && started.getComponent() != null && !started.getComponent().getClassName().equals(GameActivity.class.getName())) {
			IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
			Intent request = forResult != null ? forResult.intent : null;
			if ((started.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
				request = m_requests.get(m_requests.size() - 1);
			}
			m_stack.get(m_stack.size() - 1).pause().stop();
			Class<? extends Activity> type;
			try {
				type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			m_stack.add(Robolectric.buildActivity(type, started).setup());
			m_requests.add(request);
			return;
		}
		// The launcher that finished stops as on a device, but is not destroyed: its onDestroy ends the process.
		if (m_stack.size() == 1 && top.isFinishing() && !m_launcherStopped) {
			m_launcherStopped = true;
			m_stack.get(0).pause().stop();
		}
		// From the bottom: one that finished under another goes first, so a forwarded result reaches the activity below it.
		for (int i = 1; i < m_stack.size(); i++) {
			ActivityController<? extends Activity> child = m_stack.get(i);
			if (!child.get().isFinishing()) {
				continue;
			}
			boolean wasTop = i == m_stack.size() - 1;
			Intent request = m_requests.get(i);
			if (wasTop) {
				child.pause().stop();
			}
			child.destroy();
			m_stack.remove(i);
			m_requests.remove(i);
			// An activity that finished under another one has forwarded its result to it.
			ActivityController<? extends Activity> parent = m_stack.get(i - 1);
			if (wasTop && !parent.get().isFinishing()) {
				parent.restart();
				if (request != null) {
					shadowOf(parent.get()).receiveResult(request, shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
				}
				parent.resume();
			}
			return;
		}
	}

	/** Sends a request to the server as another device would and returns the answer's bytes. */
	public byte[] Request(int id, AbstractOutputWriter message) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
			byte[] body = message.toByteArray();
			OutputStream out = socket.getOutputStream();
			out.write(ByteBuffer.allocate(body.length + 6).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length + 2).putShort((short) id).put(body).array());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[6];
			in.readFully(header);
			byte[] answer = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt() - 2];
			in.readFully(answer);
			return answer;
		}
	}

	/** The texts shown: the top activity's, then those of the dialog in front. */
	public String Screen() {
		StringBuilder text = new StringBuilder(Top().getClass().getSimpleName()).append(':');
		Texts(Top().getWindow().getDecorView(), text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append(" | dialog:");
			Texts(dialog.getWindow().getDecorView(), text);
		}
		return text.toString();
	}

	private static void Texts(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Texts(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** Creates a TQ account on the server, as from another device. */
	public GameRun Account(String name, String password) throws Exception {
		return Account(SNType.SNTypeEnum.TQ, name, name, Md5(password), name + "@example.com");
	}

	/** Creates an account of any network type on the server, as from another device. */
	public GameRun Account(int snType, String snUserId, String name, String md5, String email) throws Exception {
		userId = CreateAccountResponse.parseFrom(Request(ProtocolMessagesIdsEnum.CREATE_ACCOUNT_REQUEST, CreateAccountRequest.newBuilder()
				.setSnType(SNType.newBuilder().setSnType(snType).build()).setSnUserId(snUserId).setUserName(name)
				.setPassword("").setPasswordMd5(md5).setEmail(email).setGender(Gender.GenderEnum.MALE).setRaceType(RaceType.RaceTypeEnum.DAY)
				.setHome_latitude(LATITUDE).setHome_longitude(LONGITUDE).build())).getUserId();
		return this;
	}

	/** Creates a TQ account on the server and saves its credentials with auto-login, as a past login did. */
	public GameRun Returning(String name, String password) throws Exception {
		return Account(name, password).Saved(name, Md5(password), SNType.SNTypeEnum.TQ);
	}

	/** Creates this device's guest account on the server and saves its credentials with auto-login, as a past guest's Play did. */
	public GameRun Guest(String name) throws Exception {
		String uuid = new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid().toString();
		return Account(SNType.SNTypeEnum.MOBILE, uuid, name, Md5(uuid), "").Saved(uuid, Md5(uuid), SNType.SNTypeEnum.MOBILE);
	}

	private GameRun Saved(String user, String md5, int snType) {
		DatabaseManager db = DatabaseManager.GetInstance();
		db.Init(RuntimeEnvironment.getApplication());
		db.Open();
		db.Replace("User", user);
		db.Replace("Password", md5);
		db.Replace("SNType", String.valueOf(snType));
		db.Replace("auto_login", "true");
		db.Close();
		return this;
	}

	/** Another player on another device, logged in to an account made with Account() on a connection kept open. */
	public Device Connect(String name, String password) throws Exception {
		return new Device(name, Md5(password));
	}

	public class Device implements AutoCloseable {
		private final Socket m_socket = new Socket("127.0.0.1", server.getPort());
		public final int userId;
		public final long sessionId;

		Device(String name, String md5) throws Exception {
			m_socket.setSoTimeout(20000);
			Send(ProtocolMessagesIdsEnum.LOGIN_REQUEST, LoginRequest.newBuilder().setSnType(SNType.newBuilder().setSnType(SNType.SNTypeEnum.TQ).build())
					.setSnUserId(name).setPasswordMd5(md5).build());
			LoginResponse login = LoginResponse.parseFrom(Read(ProtocolMessagesIdsEnum.LOGIN_RESPONSE));
			userId = login.getUserId();
			sessionId = login.getSessionId();
		}

		public void Send(int id, AbstractOutputWriter message) throws Exception {
			byte[] body = message.toByteArray();
			m_socket.getOutputStream().write(ByteBuffer.allocate(body.length + 6).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length + 2).putShort((short) id).put(body).array());
		}

		/** Reads what the server sends this device until a message with the given id, and returns its bytes. */
		public byte[] Read(int id) throws Exception {
			DataInputStream in = new DataInputStream(m_socket.getInputStream());
			while (true) {
				byte[] header = new byte[6];
				in.readFully(header);
				ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
				byte[] body = new byte[h.getInt() - 2];
				in.readFully(body);
				if ((h.getShort() & 0xFFFF) == id) {
					return body;
				}
			}
		}

		public void close() throws Exception {
			m_socket.close();
		}
	}

	static String Md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** The first view of the given type on the top activity's screen, or null. */
	public <T extends View> T Find(Class<T> type) {
		return Find(Top().getWindow().getDecorView(), type);
	}

	public static <T extends View> T Find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = Find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts a view draws on its canvas. */
	public static String Drawn(View view) {
		StringBuilder text = new StringBuilder();
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String s, float x, float y, Paint paint) {
				text.append('[').append(s).append(']');
			}
		};
		view.draw(canvas);
		return text.toString();
	}

	/** A finger's tap at (x, y) of the view, given to the window as the screen gives it. */
	public void Tap(View view, float x, float y) {
		Fingers(view, new float[][] {{x, y}}, new float[][] {{x, y}});
	}

	/** A finger put down at (x, y) of the view, drawn to (toX, toY), held still and lifted. */
	public void Drag(View view, float x, float y, float toX, float toY) {
		Fingers(view, new float[][] {{x, y}}, new float[][] {{toX, toY}});
	}

	/** Two fingers put down across the view's centre, from pixels apart, spread or pinched to pixels apart and lifted. */
	public void Pinch(View view, float from, float to) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		Fingers(view, new float[][] {{x - from / 2, y}, {x + from / 2, y}}, new float[][] {{x - to / 2, y}, {x + to / 2, y}});
	}

	private static void Fingers(View view, float[][] from, float[][] to) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis(), t = down;
		int n = from.length, steps = from[0][0] == to[0][0] && from[0][1] == to[0][1] ? 0 : 30;
		for (int i = 0; i < n; i++) Finger(view.getRootView(), down, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | i << MotionEvent.ACTION_POINTER_INDEX_SHIFT, i + 1, at, from, to, 0);
		for (int s = 1; s <= steps; s++) Finger(view.getRootView(), down, t += 30, MotionEvent.ACTION_MOVE, n, at, from, to, Math.min(1f, s / 20f));
		for (int i = n - 1; i >= 0; i--) Finger(view.getRootView(), down, t += 30, i == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP | i << MotionEvent.ACTION_POINTER_INDEX_SHIFT, i + 1, at, from, to, 1f);
	}

	private static void Finger(View root, long down, long t, int action, int n, int[] at, float[][] from, float[][] to, float f) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] xy = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			xy[i] = new MotionEvent.PointerCoords();
			xy[i].x = at[0] + from[i][0] + (to[i][0] - from[i][0]) * f;
			xy[i].y = at[1] + from[i][1] + (to[i][1] - from[i][1]) * f;
			xy[i].pressure = xy[i].size = 1;
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, t, action, n, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Taps the menu button of the game screen's top panel and waits for the menu. */
	public void Menu() {
		TopPanelView panel = Find(TopPanelView.class);
		Rect button = new Rect(), at = new Rect();
		panel.GetButtonGlobalVisibleRect(button);
		panel.getGlobalVisibleRect(at);
		Tap(panel, button.centerX() - at.left, button.centerY() - at.top);
		Until("the menu", () -> ShadowDialog.getLatestDialog() instanceof MenuDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	/** The texts of the pop-up menu shown last. */
	public String PopUp() {
		StringBuilder text = new StringBuilder();
		Texts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
		return text.toString();
	}

	/** Clicks the entry with this text on the pop-up menu in front. */
	public void Choose(String title) {
		View item = Text(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), title);
		if (item == null) {
			throw new AssertionError("No " + title + " on the pop-up menu:" + PopUp());
		}
		while (!item.hasOnClickListeners()) {
			item = (View) item.getParent();
		}
		Tap(item);
	}

	static View Text(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = Text(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

}
