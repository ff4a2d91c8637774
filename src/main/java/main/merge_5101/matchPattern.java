/*
 * Decides whether a remote file name fits a configured name pattern. The pattern is either the
 * static name, used as a regex as is, or is built from a JSON array of segments, each turned into
 * a regex fragment plus its delimiter. The pattern is then anchored and matched
 * case-insensitively, and main runs one static-name check.
 */
package main.merge_5101;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class matchPattern {
	
	public static boolean isMatched(String sftpFileName, String staticFileName, String dynamicFileName ) throws Exception {
		String retreivedFileNamePattern = null;
		// A non-empty static name takes priority, so the dynamic JSON is not parsed and may be
		// null, as in main.
		if (staticFileName!=null && !staticFileName.isEmpty()) {
			retreivedFileNamePattern = staticFileName;
		}
		else{
			StringBuilder retrievedPattern = new StringBuilder();
			// Elements are read in order, e.g. [{fixed text "AFR_"}, {date format "YYYY"}] builds
			// AFR_[0-9]{4}.
			JSONArray jsonarray = new JSONArray(dynamicFileName);
			for(int i =0; i< jsonarray.length(); i++) {
				JSONObject obj = jsonarray.getJSONObject(i);
				String type = obj.getString("fileSegment");
				String value = obj.getString("value");
				String delim = obj.get("delimiter")!="null" ? obj.get("delimiter").toString() : "";
				if(type.equalsIgnoreCase("fixed text") || type.equalsIgnoreCase("ext")) {
					// Appended unescaped, so regex characters such as "." in the value keep their
					// regex meaning.
					retrievedPattern.append(value);
				}
				else if(type.equalsIgnoreCase("date format")) {
					// Date values other than YY, YYYY, DD and MM add nothing to the pattern.
					if(value.equalsIgnoreCase("YY") || value.equalsIgnoreCase("YYYY")) {
						retrievedPattern.append("[0-9]{" + value.length() + "}");
					}
					else if(value.equalsIgnoreCase("DD")) {
						retrievedPattern.append("[0-3][0-9]");
					}
					else if(value.equalsIgnoreCase("MM")) {
						retrievedPattern.append("[0-1][0-9]");
					}

				}
				else if(type.equalsIgnoreCase("Random Text")) {
					if(value.equalsIgnoreCase("*")) {
						retrievedPattern.append("[a-zA-Z]+");
					}
					else if(value.equalsIgnoreCase("#")) {
						retrievedPattern.append("\\d+");
					}
					else if(value.equalsIgnoreCase("#*")) {
						retrievedPattern.append("[a-zA-Z0-9]+");
					}
				}
				else {
					System.out.println("Unknown type for the dynamic name pattern " + type);
					// An unknown segment type aborts with an exception instead of returning false.
					throw new Exception("Unknown type for the dynamic name pattern");

				}
				// The literal "null", "No delimiter" or a blank delimiter adds nothing; any other
				// delimiter is appended raw.
				if(!delim.equalsIgnoreCase("null") && !delim.equalsIgnoreCase("No delimiter") && delim.trim().length()!=0) {
					retrievedPattern.append(delim);
				}

			}
			retreivedFileNamePattern = retrievedPattern.toString();
		}
		retreivedFileNamePattern = "^" + retreivedFileNamePattern + "$";
		Pattern pattern = Pattern.compile(retreivedFileNamePattern, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sftpFileName);
		boolean matches = matcher.matches();
		System.out.println("Matching the " + retreivedFileNamePattern + " regex with the sftp filename " + sftpFileName
				+ ". The result is " + matches);
		return matches;
	}
	
	public static void main(String[] args) throws Exception {
		String name = "sbli_sadfd_AFR_20182005.txt";
		String staticFileName = "sbli_sadfd_AFR_20182005.txt";
		System.out.println(isMatched(name, staticFileName, null));
	}

}
