/*
 * Splits a path at its last dot into base name and extension.
 */
package jp.co.zenbevio.plugin.lib;

public class FilenameUtils {

	public static String getExtension(String path){
		String ret;
		int point = path.lastIndexOf(".");
		// Includes the dot: "a.png" gives ".png", while no dot or a trailing dot gives null.
		if (point != -1 && point != path.length() - 1) {
			ret = path.substring(point, path.length());
		}else{
			ret = null;
		}
		return ret;
	}

	public static String getBaseName(String path){
		String target;
		int point = path.lastIndexOf(".");
		if (point != -1 && point != path.length() - 1) {
			target = path.substring(0, point);
		}else{
			target = path;
		}
		return target;
	}
}
