// Stand-in for the MyID3 library (not served): the simplified tag values the code reads.
package org.cmc.music.metadata;

public interface IMusicMetadata {
	String getSongTitle();

	String getComment();
}
