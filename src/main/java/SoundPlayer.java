/*
 * Keeps a list of sound players keyed by id and plays them on a background polling thread. Callers
 * queue a play or stop by writing command under the shared static lock, and run checks every 100
 * ms and performs it. Starting an entry stops the current one first, so one entry is current at a
 * time. Queued commands take effect only after start has launched the thread, and stop ends the
 * thread.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable
{
	public Vector players = new Vector();
	public SoundEntry current;
	public Thread thread;
	private byte command;
	private int pendingIndex;
	public static final Object lock = new Object();
	public boolean enabled = true;
	/**
	 * When true, entries keep raw bytes and a MIDI player is built at each play and dropped on
	 * stop. When false, the player is built at load.
	 */
	private boolean cacheData = false;

	public final void start()
	{
		this.command = -1;
		this.thread = new Thread(this);
		this.thread.start();
	}

	public final void stop()
	{
		this.stopCurrent();

		synchronized (lock)
		{
			this.command = 3;
		}
	}

	/**
	 * A name containing ".wav" gets type 0 and one containing ".mid" gets type 1. Otherwise it
	 * gets -1, which createPlayer treats as MIDI. A missing resource registers nothing.
	 */
	public final void play(String resource, int id)
	{
		byte type;
		MutableString n;
		GameBase game;
		RecordStoreCache cache;

		n = new MutableString(resource);
		type = -1;

		game = GameBase.getInstance();
		cache = game.store;

		DataBuffer buf = cache.loadResource(n.value);
		if (buf == null)
		{
			return;
		}

		int idxW = n.indexOfBuffer(new MutableString(".wav"));

		if (idxW != -1)
		{
			type = 0;
			createPlayer(buf, id, type);
			return;
		}

		int idxM = n.indexOfBuffer(new MutableString(".mid"));

		if (idxM != -1)
		{
			type = 1;
			createPlayer(buf, id, type);
			return;
		}
		createPlayer(buf, id, type);
	}

	private void createPlayer(DataBuffer buf, int id, byte type)
	{

		SoundEntry player;
		player = new SoundEntry();
		player.type = type;
		player.id = id;
		try
		{
			String contentType = "audio/midi";
			if (player.type == 0)
			{
				contentType = "audio/x-wav";
			}

			if (this.cacheData)
			{
				player.player = null;
				player.data = buf;
			}
			else
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(buf.data);
				player.player = Manager.createPlayer(new DataInputStream(bais), contentType);
				player.data = null;
			}
		}
		catch (Exception ex)
		{
			ex.toString();
			return;
		}
		this.players.addElement(player);
	}

	public final void remove(int id)
	{
		SoundEntry player;
		player = this.findPlayer(id);
		if (player == null)
		{
			return;
		}
		// Removing the playing entry stops it first, then its player is closed.
		if (this.current == player)
		{
			this.stopCurrent();
			this.current = null;
		}
		this.players.removeElement(player);
		if (player.player != null)
		{
			player.player.close();
		}
	}

	public final void queuePlay(int index)
	{
		synchronized (lock)
		{
			// A newer call overwrites a command the thread has not yet run, so only the last one
			// takes effect.
			this.command = 0;
			this.pendingIndex = index;
		}
	}

	private void queueStop()
	{

		synchronized (lock)
		{
			this.command = 1;
		}
	}

	private void playIndex(int id)
	{
		try
		{
			this.stopCurrent();
			if (!this.enabled)
			{
				return;
			}

			SoundEntry f;
			f = this.findPlayer(id);
			if (f == null)
			{
				return;
			}

			this.current = f;

			if (this.cacheData)
			{
				ByteArrayInputStream stream;

				stream = new ByteArrayInputStream(f.data.data);
				Player created = Manager.createPlayer(new DataInputStream(stream), "audio/midi");
				f.player = created;
			}
			// prefetch, realize and start run in that order. Any failure is swallowed.
			f.player.prefetch();
			f.player.realize();
			f.player.start();
		}
		catch (Exception e)
		{
			e.toString();
			return;
		}
	}

	private SoundEntry findPlayer(int id)
	{

		// The first entry with a matching id wins, so a duplicate id added later is never found.
		for (int i = 0; i < this.players.size(); i++)
		{
			SoundEntry p = (SoundEntry) this.players.elementAt(i);

			if (p.id == id)
			{
				return p;
			}
		}
		return null;
	}

	private static final class SoundEntry
	{
		public Player player;
		public int id;
		public byte type;
		public DataBuffer data;
	}

	public final void run()
	{
		while (true)
		{
			// -1 means idle. Otherwise the thread sleeps 100 ms and checks again.
			if (this.command != -1)
			{

				synchronized (lock)
				{
					switch (this.command)
					{
						case 0:
							this.playIndex(this.pendingIndex);
							break;
						case 1:
							this.stopCurrent();
							break;
						case 3:
							// Returns without resetting command, which ends the thread.
							return;
						default:
							break;
					}
					this.command = -1;
					this.pendingIndex = -1;
				}
			}
			else
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception ex)
				{
					// keep polling
				}
			}
		}
	}

	private void stopCurrent()
	{
		try
		{
			if (this.current != null)
			{
				this.current.player.stop();
				this.current.player.deallocate();
				if (this.cacheData)
				{
					this.current.player = null;
				}
			}
		}
		catch (final Exception ex)
		{
		}
	}

	public final void setEnabled(boolean on)
	{
		// Turning sound off queues a stop of the current sound. Turning it on does not replay
		// anything, and playIndex refuses to play while disabled.
		if (this.enabled && !on)
		{
			this.queueStop();
		}
		this.enabled = on;
	}
}
