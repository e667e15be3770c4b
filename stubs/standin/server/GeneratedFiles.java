/*
 * Stand-in for the app's server, which can't be had here: the binary files it serves, generated in code.
 * - Chapter MP3s: an ID3v2.3 tag (chapter, book, declaimer, track) and then a run of valid silent
 *   MPEG-1 Layer III frames (44.1 kHz, joint stereo, no CRC, zero side info and payload), as many as the
 *   chapter's length needs. Normal quality is 128 kbit/s (417-byte frames), high quality 192 kbit/s
 *   (626-byte frames).
 * - PNGs (covers, avatars, splash, share icon): one solid shape in one colour, written by hand.
 * - The upgrade APK (a small zip that names its version) and the nav-page zip built from data/navpage/.
 * Everything is deterministic, so every Range request of a file sees the same bytes.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class GeneratedFiles {
	private static final Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();
	private static final long ZIP_TIME = 1577836800000L; // 2020-01-01, any fixed time

	private GeneratedFiles() {
	}

	/**
	 * The file paths, on any host: /media/<bookId>/[high/]<n>.mp3 (n from 1, published chapters only, high
	 * only for high-quality books), /cover/<bookId>.png, /avatar/<stuid>.png, /splash/<yyyyMMdd>.png,
	 * /i/icon200x200.png, /apk/tr_<versionCode>.apk, /navpage/<channel>_<version>.zip. Null: not a file.
	 */
	static StandInServer.Response answer(StandInServer.Request req) {
		String[] seg = req.path.substring(1).split("/");
		Catalog cat = Catalog.get();
		if (seg.length >= 3 && "media".equals(seg[0])) {
			Catalog.Book b = cat.book(seg[1]);
			boolean high = seg.length == 4 && "high".equals(seg[2]);
			String file = seg[seg.length - 1];
			if (b == null || (seg.length != 3 && !high) || (high && !b.high) || !file.matches("[1-9][0-9]{0,5}\\.mp3")) {
				return StandInServer.Response.notFound();
			}
			int n = Integer.parseInt(file.substring(0, file.length() - 4));
			if (n > b.published()) {
				return StandInServer.Response.notFound();
			}
			return StandInServer.Response.file("audio/mpeg", mp3(b, n - 1, high ? 1 : 0));
		}
		if (seg.length != 2) {
			return null;
		}
		String name = seg[1];
		if ("cover".equals(seg[0]) && name.endsWith(".png")) {
			Catalog.Book b = cat.book(name.substring(0, name.length() - 4));
			return b == null ? StandInServer.Response.notFound() : StandInServer.Response.file("image/png", png(90, 120, b.colour, true));
		}
		if ("avatar".equals(seg[0]) && name.endsWith(".png")) {
			String stuid = name.substring(0, name.length() - 4);
			return !ApiAnswers.isKnownUser(stuid) ? StandInServer.Response.notFound()
					: StandInServer.Response.file("image/png", png(64, 64, colourOf(stuid), true));
		}
		if ("splash".equals(seg[0]) && name.matches("20[0-9]{6}\\.png")) {
			return StandInServer.Response.file("image/png", png(240, 400, colourOf(name), false));
		}
		if ("i".equals(seg[0]) && "icon200x200.png".equals(name)) {
			return StandInServer.Response.file("image/png", png(200, 200, 0x2471A3, true));
		}
		if ("apk".equals(seg[0]) && name.matches("tr_[1-9][0-9]{0,8}\\.apk")) {
			int code = Integer.parseInt(name.substring(3, name.length() - 4));
			return StandInServer.Response.file("application/vnd.android.package-archive", apk(code, ApiAnswers.versionName(code)));
		}
		if ("navpage".equals(seg[0]) && name.matches("[0-9]+_[0-9]{1,6}\\.zip")) {
			String channel = name.substring(0, name.indexOf('_'));
			int ver = Integer.parseInt(name.substring(name.indexOf('_') + 1, name.length() - 4));
			return !channel.equals(cat.channel) ? StandInServer.Response.notFound()
					: StandInServer.Response.file("application/zip", navPageZip(channel, ver));
		}
		return null;
	}

	/** Frame size in bytes for quality 0 (128 kbit/s) or 1 (192 kbit/s): 144 * bitrate / 44100. */
	static int frameSize(int quality) {
		return quality == 0 ? 417 : 626;
	}

	static int frameCount(int seconds) {
		return (int) Math.round(seconds * 44100.0 / 1152.0);
	}

	/** The MP3 of a chapter (index from 0); quality 0 normal, anything else high. */
	public static byte[] mp3(Catalog.Book book, int index, int quality) {
		final int q = quality == 0 ? 0 : 1;
		String key = "mp3/" + book.id + "/" + index + "/" + q;
		byte[] ret = cache.get(key);
		if (ret == null) {
			Catalog.Chapter ch = book.chapters.get(index);
			byte[] tag = id3(ch.name, book.title, book.declaimer, (index + 1) + "/" + book.chapters.size());
			int size = frameSize(q);
			int frames = frameCount(ch.seconds);
			ret = new byte[tag.length + frames * size];
			System.arraycopy(tag, 0, ret, 0, tag.length);
			// sync + MPEG-1 + Layer III + no CRC; bitrate index 9 (128k) or 11 (192k), 44.1 kHz, no padding;
			// joint stereo, original. The rest of each frame (side info, main data) stays zero: silence.
			byte b2 = (byte) (q == 0 ? 0x90 : 0xB0);
			for (int i = 0; i < frames; i++) {
				int at = tag.length + i * size;
				ret[at] = (byte) 0xFF;
				ret[at + 1] = (byte) 0xFB;
				ret[at + 2] = b2;
				ret[at + 3] = (byte) 0x64;
			}
			cache.put(key, ret);
		}
		return ret;
	}

	/** Byte length of a chapter's MP3 (the Size / HSize values). */
	static long mp3Size(Catalog.Book book, int index, int quality) {
		return mp3(book, index, quality).length;
	}

	private static byte[] id3(String title, String album, String artist, String track) {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		id3Frame(frames, "TIT2", title, true);
		id3Frame(frames, "TALB", album, true);
		id3Frame(frames, "TPE1", artist, true);
		id3Frame(frames, "TRCK", track, false);
		byte[] body = frames.toByteArray();
		int n = body.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('I');
		out.write('D');
		out.write('3');
		out.write(3);
		out.write(0);
		out.write(0);
		// synchsafe size
		out.write((n >> 21) & 0x7F);
		out.write((n >> 14) & 0x7F);
		out.write((n >> 7) & 0x7F);
		out.write(n & 0x7F);
		out.write(body, 0, n);
		return out.toByteArray();
	}

	private static void id3Frame(ByteArrayOutputStream out, String id, String text, boolean unicode) {
		byte[] t = unicode ? text.getBytes(StandardCharsets.UTF_16LE) : text.getBytes(StandardCharsets.ISO_8859_1);
		int n = 1 + (unicode ? 2 : 0) + t.length;
		out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
		out.write(n >>> 24);
		out.write(n >>> 16 & 0xFF);
		out.write(n >>> 8 & 0xFF);
		out.write(n & 0xFF);
		out.write(0);
		out.write(0);
		out.write(unicode ? 1 : 0);
		if (unicode) {
			out.write(0xFF);
			out.write(0xFE);
		}
		out.write(t, 0, t.length);
	}

	/**
	 * A w x h RGB PNG: a light background of the colour with one solid shape in the colour itself
	 * (circle = a centred disc, otherwise a centred rectangle).
	 */
	public static byte[] png(int w, int h, int rgb, boolean circle) {
		String key = "png/" + w + "/" + h + "/" + rgb + "/" + circle;
		byte[] cached = cache.get(key);
		if (cached != null) {
			return cached;
		}
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		byte[] bg = { (byte) (255 - (255 - r) / 4), (byte) (255 - (255 - g) / 4), (byte) (255 - (255 - b) / 4) };
		byte[] fg = { (byte) r, (byte) g, (byte) b };
		byte[] raw = new byte[h * (1 + 3 * w)];
		double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0, rad = Math.min(w, h) * 0.35;
		int p = 0;
		for (int y = 0; y < h; y++) {
			raw[p++] = 0; // filter: none
			for (int x = 0; x < w; x++) {
				boolean in = circle ? (x - cx) * (x - cx) + (y - cy) * (y - cy) <= rad * rad
						: x >= w / 5 && x < w - w / 5 && y >= h / 4 && y < h - h / 4;
				byte[] c = in ? fg : bg;
				raw[p++] = c[0];
				raw[p++] = c[1];
				raw[p++] = c[2];
			}
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			writeInt(ihdr, w);
			writeInt(ihdr, h);
			ihdr.write(new byte[] { 8, 2, 0, 0, 0 }); // 8 bit, RGB, deflate, no filter method, no interlace
			pngChunk(out, "IHDR", ihdr.toByteArray());
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			DeflaterOutputStream dos = new DeflaterOutputStream(z, new Deflater(Deflater.BEST_COMPRESSION));
			dos.write(raw);
			dos.close();
			pngChunk(out, "IDAT", z.toByteArray());
			pngChunk(out, "IEND", new byte[0]);
			byte[] ret = out.toByteArray();
			cache.put(key, ret);
			return ret;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16 & 0xFF);
		out.write(v >>> 8 & 0xFF);
		out.write(v & 0xFF);
	}

	private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
		writeInt(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static final int[] PALETTE = { 0xC0392B, 0x8E44AD, 0x2471A3, 0x17A589, 0x239B56, 0xD4AC0D, 0xCA6F1E,
			0x5D6D7E };

	/** Colour derived from a text (avatars, splash of a day). */
	static int colourOf(String text) {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(StandardCharsets.UTF_8));
		return PALETTE[(int) (crc.getValue() % PALETTE.length)];
	}

	/**
	 * The upgrade "APK": a zip naming its version, with a stored filler entry (48 KiB, seeded by the
	 * version) so that downloading it takes more than one Range request.
	 */
	public static byte[] apk(int versionCode, String versionName) {
		String key = "apk/" + versionCode;
		byte[] cached = cache.get(key);
		if (cached != null) {
			return cached;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(bos);
			zipEntry(zos, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nCreated-By: stand-in server\r\n\r\n"
					.getBytes(StandardCharsets.UTF_8), false);
			zipEntry(zos, "assets/upgrade.txt", ("version_code=" + versionCode + "\nversion_name=" + versionName + "\n")
					.getBytes(StandardCharsets.UTF_8), false);
			byte[] filler = new byte[48 * 1024];
			new Random(versionCode).nextBytes(filler);
			zipEntry(zos, "res/raw/filler.bin", filler, true);
			zos.close();
			byte[] ret = bos.toByteArray();
			cache.put(key, ret);
			return ret;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The nav-page zip: every file of data/navpage/ (flat) plus inner_page.meta = "channel;version". */
	public static byte[] navPageZip(String channel, int version) {
		try {
			File dir = new File(Catalog.dataDir(), "navpage");
			File[] files = dir.listFiles();
			if (files == null) {
				throw new IOException("no folder " + dir);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(bos);
			zipFiles(zos, "", files);
			zipEntry(zos, "inner_page.meta", (channel + ";" + version).getBytes(StandardCharsets.UTF_8), false);
			zos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Each file under its path in the folder (e.g. js/app.js), in name order. */
	private static void zipFiles(ZipOutputStream zos, String prefix, File[] files) throws IOException {
		Arrays.sort(files);
		for (File f : files) {
			if (f.isFile()) {
				zipEntry(zos, prefix + f.getName(), Files.readAllBytes(f.toPath()), false);
			} else {
				zipFiles(zos, prefix + f.getName() + "/", f.listFiles());
			}
		}
	}

	private static void zipEntry(ZipOutputStream zos, String name, byte[] data, boolean stored) throws IOException {
		ZipEntry e = new ZipEntry(name);
		e.setTime(ZIP_TIME);
		if (stored) {
			CRC32 crc = new CRC32();
			crc.update(data);
			e.setMethod(ZipEntry.STORED);
			e.setSize(data.length);
			e.setCompressedSize(data.length);
			e.setCrc(crc.getValue());
		}
		zos.putNextEntry(e);
		zos.write(data);
		zos.closeEntry();
	}
}
