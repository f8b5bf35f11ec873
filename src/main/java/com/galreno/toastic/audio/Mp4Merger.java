package com.galreno.toastic.audio;

import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.List;

public class Mp4Merger {

	public static final String TAG = "Mp4ParserWrapper";
	public static final int BUFFER_SIZE = 1024;

	/**
	 * Returns true only if every step succeeds and both the other file and any temporary file were
	 * deleted; on IOException the files are left where they are and false is returned.
	 */
	public static boolean appendFile(String mainFileName, String anotherFileName) {

		boolean rvalue = false;
		try {
			File targetFile = new File(mainFileName);

			File anotherFile = new File(anotherFileName);

			// A missing or zero-length main file cannot be parsed as MP4, so the other file simply
			// becomes the main file.
			if (targetFile.exists() && targetFile.length() > 0) {
				// Merge into a temporary file, then copy it back over the main file
				String tmpFileName = mainFileName + ".tmp";
				concatenateMp4(mainFileName, anotherFileName, tmpFileName);

				// FileOutputStream truncates the main file, so its old contents are fully replaced
				// by the merged result.
				copyFile(tmpFileName, mainFileName);

				if (anotherFile.delete() && new File(tmpFileName).delete()) {
					rvalue = true;
				} else {
					rvalue = false;
				}

			} else {

				// A missing main file is created, and an empty one is written over.
				if (targetFile.createNewFile() || targetFile.length() == 0) {
					copyFile(anotherFileName, mainFileName);
					rvalue = anotherFile.delete();
				}

			}

		} catch (IOException e) {
			Log.e(TAG, "Append two mp4 files exception", e);
		}
		return rvalue;
	}

	private static void copyFile(String from, String destination) throws IOException {
		FileInputStream in = new FileInputStream(from);
		try {
			FileOutputStream out = new FileOutputStream(destination);
			try {
				copyStream(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * read returns -1 at end of stream, which ends the loop; each pass moves at most BUFFER_SIZE
	 * (1024) bytes.
	 */
	private static void copyStream(FileInputStream in, FileOutputStream out) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];

		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}

	}

	/**
	 * Tracks are paired by index, so both files must list the same kinds of track in the same
	 * order; a track without a partner in the other file is left out. Durations add: 10 s plus
	 * 5 s gives a 15 s file.
	 */
	public static void concatenateMp4(String firstFile, String secondFile, String newFile) throws IOException {

		Movie moviea = MovieCreator.build(new FileDataSourceImpl(secondFile));
		Movie movieb = MovieCreator.build(new FileDataSourceImpl(firstFile));

		Movie finalMovie = new Movie();

		List<Track> movieOneTracks = moviea.getTracks();
		List<Track> movieTwoTracks = movieb.getTracks();
		// Tracks of the first file come first, followed by those of the second file
		for (int i = 0; i < movieOneTracks.size() && i < movieTwoTracks.size(); i++) {
			finalMovie.addTrack(new AppendTrack(movieTwoTracks.get(i), movieOneTracks.get(i)));
		}

		Container container = new DefaultMp4Builder().build(finalMovie);

		FileOutputStream fos = new FileOutputStream(new File(String.format(newFile)));
		try {
			WritableByteChannel channel = Channels.newChannel(fos);
			container.writeContainer(channel);
		} finally {
			fos.close();
		}
	}
}
