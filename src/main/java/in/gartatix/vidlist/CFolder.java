/*
 * Holds a folder name with its list of content files, and sortFiles reorders that list in place by
 * display name.
 */
package in.gartatix.vidlist;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CFolder
{
	private String _name;
	private List<CContentFile> _files;
	
	CFolder(String fileName, List<CContentFile> files)
	{
		_name = fileName;
		_files = files;
	}

	String get_name()
	{
		return _name;
	}

	public List<CContentFile> get_files()
	{
		return _files;
	}	
	
	void sortFiles()
	{
		Collections.sort(_files, new Comparator<CContentFile>() {
			@Override
			public int compare(CContentFile object1, CContentFile object2) {
				//Compare the filenames but omit the first letter, since it is a symbol
				String str1 = object1.get_videoName().substring(1);
				String str2 = object2.get_videoName().substring(1);
				return str1.compareTo(str2);
			}
		  });
	}
}
