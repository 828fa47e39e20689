// Stand-in for the MyID3 library (not served): the tags read from one MP3 file, through mp3agic.
package org.cmc.music.metadata;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

public class MusicMetadataSet {
	public final Mp3File mp3;

	public MusicMetadataSet(Mp3File mp3) {
		this.mp3 = mp3;
	}

	public IMusicMetadata getSimplified() {
		MusicMetadata simplified = new MusicMetadata("simplified");
		ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
		if (tag != null) {
			simplified.setSongTitle(tag.getTitle());
			simplified.setComment(tag.getComment());
		}
		return simplified;
	}
}
