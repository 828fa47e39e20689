// Stand-in for the MyID3 library (not served): reads and rewrites an MP3 file's ID3 tag through
// mp3agic.
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

public class MyID3 {

	/** The file's tags, or null when it is not an MP3 file. */
	public MusicMetadataSet read(File file) throws IOException {
		try {
			return new MusicMetadataSet(new Mp3File(file));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			return null;
		}
	}

	/** Writes the values that are set into the file's ID3v2 tag, keeping the others. */
	public void update(File file, MusicMetadataSet set, MusicMetadata values) throws IOException {
		Mp3File mp3 = set.mp3;
		ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
		if (values.getSongTitle() != null) {
			tag.setTitle(values.getSongTitle());
		}
		if (values.getComment() != null) {
			tag.setComment(values.getComment());
		}
		mp3.setId3v2Tag(tag);
		File written = new File(file.getPath() + ".tag");
		try {
			mp3.save(written.getPath());
		} catch (Exception e) {
			written.delete();
			throw new IOException(e);
		}
		if (!written.renameTo(file)) {
			written.delete();
			throw new IOException("cannot replace " + file);
		}
	}
}
