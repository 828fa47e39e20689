// Stand-in for the MyID3 library (not served): tag values to read or to write.
package org.cmc.music.metadata;

public class MusicMetadata implements IMusicMetadata {
	private String songTitle;
	private String comment;

	public MusicMetadata(String name) {
	}

	public String getSongTitle() {
		return songTitle;
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
