package com.briralin.camera.common.live;

import android.util.Log;

import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.device.protocol.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The camera's JSON command socket. Requests are {@link CameraMessage#toJson()} objects written one
 * after another; the camera answers each with an object carrying the same msg_id and an rval
 * (negative = error), in the order the requests came. Objects with a "type" and no waiting request
 * (msg_id 7) are notifications and go to the listener given at construction. Connecting and writing
 * run on one worker thread in call order, so connect() followed by send() is safe from any thread.
 */
public class LiveConnection {
	private static final String TAG = "LiveConnection";
	static final int MSG_NOTIFICATION = 7;
	static final int MSG_START_SESSION = 257;
	static final int MSG_QUERY_SESSION = 260;
	/** A request without an answer after this long goes to the error callback with null. */
	public static long replyTimeoutMs = 10000L;
	static final long HEARTBEAT_MS = 5000L;
	private static final int CONNECT_TIMEOUT_MS = 5000;

	private final JsonCallback notificationListener;
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private final List<Pending> pending = new ArrayList<Pending>();
	private volatile Socket socket;
	private volatile OutputStream out;
	private volatile boolean closed;
	private volatile int token;
	private ScheduledFuture<?> heartbeat;

	private static class Pending {
		final CameraMessage message;
		ScheduledFuture<?> timeout;
		boolean timedOut;

		Pending(CameraMessage message) {
			this.message = message;
		}
	}

	public LiveConnection(JsonCallback notificationListener) {
		this.notificationListener = notificationListener;
	}

	public void connect(final String host, final int port) {
		if (closed) {
			return;
		}
		writer.execute(new Runnable() {
			@Override
			public void run() {
				if (socket != null || closed) {
					return;
				}
				Socket s = new Socket();
				try {
					s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
					s.setTcpNoDelay(true);
					out = s.getOutputStream();
					socket = s;
					startReader(s.getInputStream());
				} catch (IOException e) {
					Log.w(TAG, "connect " + host + ":" + port + " failed: " + e);
					try {
						s.close();
					} catch (IOException ignored) {
					}
					onConnectFailed();
				}
			}
		});
	}

	public boolean isConnected() {
		return socket != null && !closed;
	}

	/**
	 * The reply (or error, or null after the time-out or without a connection) goes to
	 * msg.getCallback(), which may be null.
	 */
	public void send(final CameraMessage msg) {
		if (closed) {
			fail(msg);
			return;
		}
		try {
			writer.execute(new Runnable() {
				@Override
				public void run() {
					write(msg);
				}
			});
		} catch (RejectedExecutionException e) {
			fail(msg);
		}
	}

	private void write(CameraMessage msg) {
		if (out == null || closed) {
			fail(msg);
			return;
		}
		JSONObject json = msg.toJson();
		try {
			if (token != 0 && !json.has("token")) {
				json.put("token", token);
			}
		} catch (JSONException ignored) {
		}
		final Pending p = new Pending(msg);
		synchronized (pending) {
			try {
				p.timeout = timer.schedule(new Runnable() {
					@Override
					public void run() {
						boolean expired;
						synchronized (pending) {
							// stays queued so the camera's late answer is consumed by it
							expired = pending.contains(p) && !p.timedOut;
							if (expired) {
								p.timedOut = true;
							}
						}
						if (expired) {
							fail(p.message);
						}
					}
				}, replyTimeoutMs, TimeUnit.MILLISECONDS);
			} catch (RejectedExecutionException e) {
				fail(msg);
				return;
			}
			pending.add(p);
		}
		if (msg.getCommand() == MSG_START_SESSION && Integer.valueOf(1).equals(msg.getParam("heartbeat"))) {
			startHeartbeat();
		}
		try {
			out.write(json.toString().getBytes("UTF-8"));
			out.flush();
		} catch (IOException e) {
			Log.w(TAG, "send failed: " + e);
			shutdown(false);
		}
	}

	private synchronized void startHeartbeat() {
		if (heartbeat == null && !closed) {
			try {
				heartbeat = timer.scheduleWithFixedDelay(new Runnable() {
					@Override
					public void run() {
						send(new CameraMessage(MSG_QUERY_SESSION, null));
					}
				}, HEARTBEAT_MS, HEARTBEAT_MS, TimeUnit.MILLISECONDS);
			} catch (RejectedExecutionException ignored) {
			}
		}
	}

	public synchronized void stopHeartbeat() {
		if (heartbeat != null) {
			heartbeat.cancel(false);
			heartbeat = null;
		}
	}

	/**
	 * Messages already queued are written first; the socket closes after them.
	 */
	public void close() {
		if (closed) {
			return;
		}
		stopHeartbeat();
		writer.execute(new Runnable() {
			@Override
			public void run() {
				shutdown(true);
			}
		});
	}

	/** Called once when the connection ends; byUser is false when the camera went away. */
	protected void onClosed(boolean byUser) {
	}

	/** Called when the socket can't be opened. */
	protected void onConnectFailed() {
	}

	private void shutdown(boolean byUser) {
		boolean first;
		synchronized (this) {
			first = !closed;
			closed = true;
		}
		stopHeartbeat();
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
		List<Pending> left;
		synchronized (pending) {
			left = new ArrayList<Pending>(pending);
			pending.clear();
		}
		for (Pending p : left) {
			if (p.timeout != null) {
				p.timeout.cancel(false);
			}
			if (!p.timedOut) {
				fail(p.message);
			}
		}
		writer.shutdown();
		timer.shutdown();
		if (first && s != null) {
			onClosed(byUser);
		}
	}

	private static void fail(CameraMessage msg) {
		CameraMessageListener callback = msg.getCallback();
		if (callback != null) {
			callback.onError(msg, null);
		}
	}

	private void startReader(final InputStream in) {
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Reader r = new InputStreamReader(in, "UTF-8");
					String text;
					while ((text = readObject(r)) != null) {
						try {
							handle(new JSONObject(text));
						} catch (JSONException e) {
							Log.w(TAG, "bad json: " + text);
						}
					}
				} catch (IOException e) {
					// closed
				}
				if (!closed) {
					shutdown(false);
				}
			}
		}, "camera-reader");
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Reads one top-level JSON object (the camera sends them back to back, with or without
	 * newlines between); null at the end of the stream.
	 */
	public static String readObject(Reader r) throws IOException {
		StringBuilder sb = new StringBuilder();
		int depth = 0;
		boolean inString = false;
		boolean escape = false;
		int c;
		while ((c = r.read()) != -1) {
			char ch = (char) c;
			if (depth == 0 && ch != '{') {
				continue;
			}
			sb.append(ch);
			if (inString) {
				if (escape) {
					escape = false;
				} else if (ch == '\\') {
					escape = true;
				} else if (ch == '"') {
					inString = false;
				}
			} else if (ch == '"') {
				inString = true;
			} else if (ch == '{') {
				depth++;
			} else if (ch == '}') {
				depth--;
				if (depth == 0) {
					return sb.toString();
				}
			}
		}
		return null;
	}

	private void handle(JSONObject json) {
		int msgId = json.optInt("msg_id");
		Pending match = null;
		if (msgId != MSG_NOTIFICATION) {
			synchronized (pending) {
				Iterator<Pending> it = pending.iterator();
				while (it.hasNext()) {
					Pending p = it.next();
					if (p.message.getCommand() == msgId) {
						it.remove();
						match = p;
						break;
					}
				}
			}
		}
		if (match == null) {
			if (json.has("type") && notificationListener != null) {
				notificationListener.onJson(json);
			}
			return;
		}
		if (match.timedOut) {
			return;
		}
		if (match.timeout != null) {
			match.timeout.cancel(false);
		}
		int rval = json.optInt("rval");
		if (msgId == MSG_START_SESSION && rval >= 0) {
			token = json.optInt("param");
		}
		CameraMessageListener callback = match.message.getCallback();
		if (callback == null) {
			return;
		}
		if (rval < 0) {
			callback.onError(match.message, json);
		} else {
			callback.onReply(match.message, json);
		}
	}
}
