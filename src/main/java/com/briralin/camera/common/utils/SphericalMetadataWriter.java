/*
 * Marks an MP4 file as spherical video by adding a uuid box that holds spherical XML to the first
 * track of its moov box, rewriting the file in place. addSphericalMetadata parses the file with
 * IsoFile and edits the in-memory moov, letting a free box absorb the growth where possible. It
 * shifts chunk offsets when moov precedes mdat, then serializes moov and writes it back at its old
 * offset, calling insertGap first if moov grew. readLensData uses the same parsing to return the
 * raw bytes of a "lens" box under moov/udta.
 */
package com.briralin.camera.common.utils;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.FreeBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UserBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.googlecode.mp4parser.util.Path;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.List;

public class SphericalMetadataWriter {
	private static class ExposedByteArrayStream extends ByteArrayOutputStream {
		/**
		 * Exposes the internal buffer to avoid a copy; only its first size() bytes are valid,
		 * which is why callers wrap it with an explicit length.
		 */
		byte[] getBuffer() {
			return buf;
		}
	}

	/**
	 * Sixteen-byte extended type given to the UserBox created for the metadata.
	 */
	private static byte[] sphericalUuid = { (byte) 0xFF, (byte) 0xCC, (byte) 0x82, (byte) 0x63, (byte) 0xF8, (byte) 0x55, (byte) 0x4A, (byte) 0x93, (byte) 0x88, 0x14, 0x58, 0x7A, 0x02, 0x52, 0x1F, (byte) 0xDD };

	/**
	 * Shifts everything from startOffset to the end of the file forward by gapSize, going through
	 * a temporary file. For a 1000-byte file with startOffset 100 and gapSize 50, the 900-byte
	 * tail is written back at 150, giving 1050 bytes, and bytes 100 to 149 keep old contents until
	 * the caller overwrites them. The returned channel is open, and the caller must close it.
	 */
	public static FileChannel insertGap(File movieFile, long startOffset, long gapSize) throws IOException {
		FileChannel original = new RandomAccessFile(movieFile, "r").getChannel();
		File tmpFile = File.createTempFile("ChangeMetaData", "splitFileAndInsert");
		FileChannel tailChannel = new RandomAccessFile(tmpFile, "rw").getChannel();
		original.position(startOffset);
		tailChannel.transferFrom(original, 0, original.size() - startOffset);
		original.close();
		FileChannel restored = new RandomAccessFile(movieFile, "rw").getChannel();
		restored.position(startOffset + gapSize);
		tailChannel.position(0);
		long offset = 0;
		long tailSize = tailChannel.size();
		// transferTo may move fewer bytes than asked, so the loop repeats from the advanced offset
		// until the whole tail is written.
		while (true) {
			long need = tailSize - offset;
			long transfered = tailChannel.transferTo(offset, need, restored);
			offset += transfered;
			if (offset == tailSize) {
				break;
			}
			System.out.println(offset);
		}
		tailChannel.close();
		tmpFile.delete();
		return restored;
	}

	/**
	 * A moov containing mvex returns false, so no chunk offsets are shifted. Otherwise the result
	 * depends on whether moov or mdat comes first among the top-level boxes, and a file with
	 * neither throws.
	 */
	private static boolean isMoovFirst(IsoFile isoFile) {
		if (Path.getPath(isoFile, "moov[0]/mvex[0]") == null) {
			List<Box> boxes = isoFile.getBoxes();
			for (Box box : boxes) {
				if ("moov".equals(box.getType())) {
					return true;
				} else if ("mdat".equals(box.getType())) {
					return false;
				}
			}
			throw new RuntimeException("I need moov or mdat. Otherwise all this doesn't make sense");
		} else {
			return false;
		}
	}

	public static void addSphericalMetadata(String movieFileName) throws IOException {
		File movieFile = new File(movieFileName);
		if (!movieFile.exists()) {
			throw new FileNotFoundException("File " + movieFileName + " not exists");
		}
		if (!movieFile.canWrite()) {
			throw new IllegalStateException("No write permissions to file " + movieFileName);
		}
		IsoFile fiile = new IsoFile(movieFileName);
		List<MovieBox> movieBoxList = fiile.getBoxes(MovieBox.class);
		if (movieBoxList.isEmpty()) {
			fiile.close();
			return;
		}
		MovieBox moov = movieBoxList.get(0);
		FreeBox freeBox = findFreeBox(moov);
		boolean moovFirst = isMoovFirst(fiile);
		long moovSizeBefore = moov.getSize();
		// Byte position of moov, the sum of the sizes of all top-level boxes before it; the new
		// moov is written back here.
		long moovOffset = 0;
		for (Box box : fiile.getBoxes()) {
			if ("moov".equals(box.getType())) {
				break;
			}
			moovOffset += box.getSize();
		}
		TrackBox track = Path.getPath(fiile, "/moov[0]/trak[0]");
		if (track == null) {
			track = new TrackBox();
			moov.addBox(track);
		}
		UserBox uuidBox = Path.getPath(track, "uuid");
		// Any existing uuid box in the first track leaves the file untouched, whatever its user
		// type.
		if (uuidBox == null) {
			uuidBox = new UserBox(sphericalUuid);
			track.addBox(uuidBox);

			// Spherical video XML goes into the uuid box
			uuidBox.setData(sphericalMetadataXml.getBytes());

			long moovSizeAfter = moov.getSize();
			long moovSizeGrown = moovSizeAfter - moovSizeBefore;
			if (freeBox != null) {
				// The free box shrinks only when its payload is strictly larger than the growth. A
				// 1000-byte payload with 400 bytes of growth becomes 600 bytes and the recomputed
				// growth is 0, so no gap is inserted and no offsets are shifted.
				if (freeBox.getData().limit() > moovSizeGrown) {
					freeBox.setData(ByteBuffer.allocate((int) (freeBox.getData().limit() - moovSizeGrown)));

					moovSizeAfter = moov.getSize();
					moovSizeGrown = moovSizeAfter - moovSizeBefore;
				}
			}
			if (moovFirst && moovSizeGrown != 0) {
				//
				// we have to fix all chunk offsets because
				// moov is before mdat
				//
				shiftChunkOffsets(moov, moovSizeGrown);

			}
			// Fill data
			ExposedByteArrayStream baos = new ExposedByteArrayStream();
			// Serialization must follow the offset shift, because the offsets live inside moov.
			// The IsoFile is closed before the file is reopened for writing.
			moov.getBox(Channels.newChannel(baos));
			fiile.close();
			FileChannel mfc;
			// Insert empty space for growing metadata in moov box
			if (moovSizeGrown != 0) {
				mfc = insertGap(movieFile, moovOffset, moovSizeAfter - moovSizeBefore);
			} else {
				mfc = new RandomAccessFile(movieFile, "rw").getChannel();
			}
			mfc.position(moovOffset);
			mfc.write(ByteBuffer.wrap(baos.getBuffer(), 0, baos.size()));
			mfc.close();
		} else {
			fiile.close();
		}
	}

	public static byte[] readLensData(String movieFileName) throws IOException {
		File movieFile = new File(movieFileName);
		if (!movieFile.exists()) {
			throw new FileNotFoundException("File " + movieFileName + " not exists");
		}

		IsoFile fiile = new IsoFile(movieFileName);
		List<MovieBox> movieBoxList = fiile.getBoxes(MovieBox.class);
		if (movieBoxList.isEmpty()) {
			fiile.close();
			return null;
		}
		MovieBox moov = movieBoxList.get(0);
		UserDataBox udta = Path.getPath(moov, "udta");
		if (udta == null) {
			fiile.close();
			return null;
		}
		for (int i = 0; i < udta.getBoxes().size(); i++) {
			// Box types are compared case-insensitively, and the returned bytes are the whole box
			// as getBox writes it, header included.
			if (udta.getBoxes().get(i).getType().equalsIgnoreCase("lens")) {
				// Fill data
				ExposedByteArrayStream baos = new ExposedByteArrayStream();
				udta.getBoxes().get(i).getBox(Channels.newChannel(baos));
				byte[] buffer = baos.toByteArray();
				baos.close();
				fiile.close();
				return buffer;
			}
		}
		fiile.close();
		return null;
	}

	/**
	 * Finds the first FreeBox in the container tree, searching depth first.
	 */
	static FreeBox findFreeBox(Container moov) {
		for (Box box : moov.getBoxes()) {
			if (box instanceof FreeBox) {
				return (FreeBox) box;
			} else if (box instanceof Container) {
				FreeBox result = findFreeBox((Container) box);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	private static void shiftChunkOffsets(MovieBox moov, long moovSizeGrown) {
		// Only the first kind of table found is adjusted, trying stco paths first, then st64, then
		// co64. Each offset gets the growth added, so 5000 becomes 5040 for 40 bytes of growth.
		List<Box> chunkOffsetBoxes = Path.getPaths((Box) moov, "trak/mdia[0]/minf[0]/stbl[0]/stco[0]");
		if (chunkOffsetBoxes.isEmpty()) {
			chunkOffsetBoxes = Path.getPaths((Box) moov, "trak/mdia[0]/minf[0]/stbl[0]/st64[0]");
		}
		if (chunkOffsetBoxes.isEmpty()) {
			chunkOffsetBoxes = Path.getPaths((Box) moov, "trak/mdia[0]/minf[0]/stbl[0]/co64[0]");
		}
		for (Box b : chunkOffsetBoxes) {
			ChunkOffsetBox chunkOffsetBox = (ChunkOffsetBox) b;
			long[] offsets = chunkOffsetBox.getChunkOffsets();
			for (int j = 0; j < offsets.length; j++) {
				offsets[j] += moovSizeGrown;
			}
		}
	}

	private static String sphericalMetadataXml = "<?xml version=\"1.0\"?><rdf:SphericalVideo\n" + "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" + "xmlns:GSpherical=\"http://ns.google.com/videos/1.0/spherical/\"><GSpherical:Spherical>true</GSpherical:Spherical><GSpherical:Stitched>true</GSpherical:Stitched><GSpherical:StitchingSoftware>Spherical Metadata Tool</GSpherical:StitchingSoftware><GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType></rdf:SphericalVideo>";
}
