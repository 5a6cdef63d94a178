package com.evdarix.tq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.evdarix.tq.protocol.CreateAccountRequest;
import com.evdarix.tq.protocol.CreateAccountResponse;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.RaceType;
import com.evdarix.tq.protocol.SNType;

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
	/** The returning player's id on the server. */
	public int userId;
	/** Prints each screen and dialog shown, with its texts, as it changes. */
	public boolean print;
	private String m_lastScreen;
	private final List<ActivityController<? extends Activity>> m_stack = new ArrayList<>();
	private final List<Integer> m_requestCodes = new ArrayList<>();

	private GameRun(GameServer server) {
		this.server = server;
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		store = new MarketBillingServiceStandIn(app);
		shadowApp.setComponentNameAndServiceForBindService(MarketBillingServiceStandIn.COMPONENT_NAME, store);
		shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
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
		m_requestCodes.add(-1);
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

	/** Starts what the top activity started and hands a finished activity's result back. */
	private void FollowActivities() {
		Activity top = Top();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (started != null && started.getComponent() != null && !started.getComponent().getClassName().equals(GameActivity.class.getName())) {
			IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
			int requestCode = forResult != null ? forResult.requestCode : -1;
			if ((started.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
				requestCode = m_requestCodes.get(m_requestCodes.size() - 1);
			}
			m_stack.get(m_stack.size() - 1).pause().stop();
			Class<? extends Activity> type;
			try {
				type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			m_stack.add(Robolectric.buildActivity(type, started).setup());
			m_requestCodes.add(requestCode);
			return;
		}
		for (int i = m_stack.size() - 1; i > 0; i--) {
			ActivityController<? extends Activity> child = m_stack.get(i);
			if (!child.get().isFinishing()) {
				continue;
			}
			boolean wasTop = i == m_stack.size() - 1;
			int requestCode = m_requestCodes.get(i);
			if (wasTop) {
				child.pause().stop();
			}
			child.destroy();
			m_stack.remove(i);
			m_requestCodes.remove(i);
			// An activity that finished under another one has forwarded its result to it.
			ActivityController<? extends Activity> parent = m_stack.get(i - 1);
			if (wasTop && !parent.get().isFinishing()) {
				parent.restart();
				if (requestCode >= 0) {
					shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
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

	/** Creates a TQ account on the server and saves its credentials with auto-login, as a past login did. */
	public GameRun Returning(String name, String password) throws Exception {
		String md5 = Md5(password);
		userId = CreateAccountResponse.parseFrom(Request(ProtocolMessagesIdsEnum.CREATE_ACCOUNT_REQUEST, CreateAccountRequest.newBuilder()
				.setSnType(SNType.newBuilder().setSnType(SNType.SNTypeEnum.TQ).build()).setSnUserId(name).setUserName(name)
				.setPassword("").setPasswordMd5(md5).setEmail(name + "@example.com").setGender(Gender.GenderEnum.MALE).setRaceType(RaceType.RaceTypeEnum.DAY)
				.setHome_latitude(LATITUDE).setHome_longitude(LONGITUDE).build())).getUserId();
		DatabaseManager db = DatabaseManager.GetInstance();
		db.Init(RuntimeEnvironment.getApplication());
		db.Open();
		db.Replace("User", name);
		db.Replace("Password", md5);
		db.Replace("SNType", String.valueOf(SNType.SNTypeEnum.TQ));
		db.Replace("auto_login", "true");
		db.Close();
		return this;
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

	static <T extends View> T Find(View view, Class<T> type) {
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

}
