/*
 * Runs one merge task: mergefiles reads the task's JSON input from the database, exits early for
 * xml sources, collects folder files whose names match the table's stored pattern, then renames a
 * single match or merges several into file_name. It then strips blank lines, deletes the sources,
 * writes the result's row count and byte size back, and marks the task Success. The helpers read
 * static fields that mergefiles fills, such as taskid, table_format and destfolderpath, so they
 * depend on it having run first. internal_error_occured records Failure without stopping its
 * caller, so mergefiles returns right after each call.
 */
package main.merge_5101;

import com.edm.internal.CommonFunction;
import com.edm.internal.JsonToMapConveter;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Merge5101 {

	private static String serviceid = "5101";
	static int taskid;
	static int attemptno;
	/**
	 * Starts at 0; the four opening log lines print 0, 1, 1 and 2, and every later log and query
	 * call uses 2.
	 */
	private static int stepno = 0;
	public static final String startdate = null;
	private static CommonFunction comfun = new CommonFunction();
	private static StringWriter stackTrace = null;

	static String loggerlevel = null;

	private static Logger fileloger = LoggerFactory.getLogger("timeBased");
	private static Logger logger = LoggerFactory.getLogger("Merge_5101");
	private static String stepdetail = null;
	private static String bditbdbtableid = null;
	private static String destfolderpath = null;
	private static String pathseparator = "/";

	private static String givenfilename = null;
	private static String givenfilepath = null;
	private static int header_flg = 0;
	/**
	 * Set from the format query; the value 7 skips the rename, the merge, the source deletion and
	 * the row count.
	 */
	private static int table_format = 0;

	public static String serviceType = "Ingestion";

	/**
	 * Needs exactly taskid, attemptno and logger level; a non-numeric taskid or attemptno throws
	 * NumberFormatException before the try, so no failure is recorded for the task.
	 */
	public static void mergefiles(String[] args) throws Exception {

		if (args.length != 3) {
			throw new Exception(taskid + " Check arguments for this program.");
		} else {
			taskid = Integer.parseInt(args[0]);
			attemptno = Integer.parseInt(args[1]);
			loggerlevel = args[2];
		}

		try {
			stepdetail = "Parsing input parameters";
			logger.info(taskid + "," + attemptno + "," + stepno++ + "," + serviceid + "-Merge,,1,0,0");
			logger.info(taskid + "," + attemptno + "," + stepno + "," + stepdetail + ",,0,0,0");
			fileloger.info(taskid + "," + attemptno + "," + stepno++ + "," + serviceid + "-Merge,,1,0,0");
			fileloger.info(taskid + "," + attemptno + "," + stepno + "," + stepdetail + ",,0,0,0");

			String inputs = null;
			// Reads the task's JSON input from bdi_attrib_562; an empty result makes get(0) throw,
			// which the catch below reports.
			List<Map<String, Object>> result = JsonToMapConveter.getQueryResult(logger, fileloger, taskid, attemptno,
					stepno, "Getting args from bdiapp tasks",
					"Select bdi_attrib_562 from bdi_tbl_34 where bdi_attrib_560 = " + taskid, null, 5101);
			inputs = result.get(0).get("bdi_attrib_562").toString();

			JSONObject obj = new JSONObject(inputs);

			Set<String> keySet = obj.keySet();
			// A process_id key marks the task as Transformation in every later status update.
			if (keySet.contains("process_id")) {
				serviceType = "Transformation";
			}

			bditbdbtableid = Integer.toString(obj.getInt("bdi_attrib_1100"));				
			givenfilename = obj.get("file_name").toString();
			givenfilepath = obj.get("file_path").toString();

			String remotefilename = null;
			int xml = 0;
			
			List<Map<String, Object>> result2 = JsonToMapConveter.getQueryResult(logger, fileloger, taskid, 0,0,
					"Getting FILE NAME", "select bdi_attrib_8007 ,bdi_attrib_8006 from bdi_tbl_1161 a inner join bdi_tbl_1071 b on a.bdi_attrib_8000=b.bdi_attrib_8000 where b.bdi_attrib_1100 = "+ bditbdbtableid, null, 5101);

			// A non-null bdi_attrib_8007 is used as is and marks xml when it contains .xml
			// anywhere; otherwise bdi_attrib_8006 is read as a JSON array of fileSegment and value
			// pairs, where {fileSegment: EXT, value: xml} marks xml because both checks ignore
			// case.
			remotefilename = (result2.get(0).get("bdi_attrib_8007") != null) ? result2.get(0).get("bdi_attrib_8007").toString() : null;

			if (remotefilename == null) {
				remotefilename = result2.get(0).get("bdi_attrib_8006").toString();
				if (remotefilename != null && !remotefilename.isEmpty()) {
					JSONArray jsonarray = new JSONArray(remotefilename);

					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject obj1 = jsonarray.getJSONObject(i);
						String type = obj1.getString("fileSegment");
						String value = obj1.getString("value");

						if (type.equalsIgnoreCase("ext") && value.equalsIgnoreCase("xml")) {
							xml = 1;
						}
					}
				}
			}else {
				if(remotefilename.contains(".xml")) {
					xml =1;
				}
			}
			if (xml == 1) {
				System.out.println("xml file");
				// Exits the JVM with status 0 before any file work, without writing Success or
				// Failure for the task.
				System.exit(0);
			}			
			
			LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();

			params.put(1, Integer.parseInt(bditbdbtableid));
			List<Map<String, Object>> getHeaderAndFormat = JsonToMapConveter.getQueryResult(logger, fileloger, taskid,
						attemptno, stepno, "", CONSTANTS_5101.GETHEADERANDFORMAT, params,5101);

			// The last row wins; a null column becomes 0, so a missing format row leaves merging
			// enabled.
			for (Map<String, Object> res : getHeaderAndFormat) {
					Merge5101.header_flg = (res.get("bdi_attrib_883") != null)
							? Integer.valueOf(res.get("bdi_attrib_883").toString())
							: 0;
					System.out.println(header_flg);

					Merge5101.table_format = (res.get("bdi_attrib_1802") != null) ? Integer.valueOf(res.get("bdi_attrib_1802").toString())
							: 0;
					System.out.println(Merge5101.table_format);
				}


		} catch (Exception e) {
			// Any failure in this reading phase, JSON or database, gets the same step error, and
			// the method returns without rethrowing.
			System.out.println("254 === catch");
			e.printStackTrace();
			String step_error = "Input Parameters Error";
			stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
			internal_error_occured(step_error);
			return;

		}

		destfolderpath = givenfilepath + pathseparator;
		String dest_file_path_name = givenfilepath + pathseparator + givenfilename;

		//Get the files list from the directory
		List<String> matched_files = get_files_exists(destfolderpath,bditbdbtableid);
		
		
		if(matched_files.size() == 0) {
			internal_error_occured("No file exists in the directory");
			return;
		}
		
		//Case 1 : If only one file exists then rename the file
		if(matched_files.size() == 1) {	
			if (table_format != 7) {  //Bypass the rename if the file is xml.
				System.out.println("787 ==== " +destfolderpath+ givenfilename );
				// renameTo reports failure by returning false; for example part1.csv in /data
				// becomes /data/out.csv when file_name is out.csv.
				if (!(new File(destfolderpath+matched_files.get(0)).renameTo(new File(destfolderpath+ givenfilename)))) {
					internal_error_occured("Could not rename the file");
					return;
				}
				fileloger.info("Renamed the file sucessfully");
			}
		}
		else if(matched_files.size() > 1) { //Case 2 : If there is more than one file in the directory merge it.
			if (table_format != 7) {			
				try {
					// An IOException, including a non-zero hadoop exit for large inputs, deletes
					// the partial output before the failure is recorded.
					MyTools.MergeFiles(matched_files,dest_file_path_name,destfolderpath,header_flg);
				} catch (IOException e) {
					new File(dest_file_path_name).delete();
					internal_error_occured("Could not merge the files");
					return;
				}
			}
		}
		// Deletes empty or whitespace-only lines from the result, including the blank line
		// MyTools.transfer leaves between merged sources, since each source already ends in a
		// newline.
		String cmd1 = "sed -i -r '/^[[:space:]]*$/d' " +MyTools.shellQuote(dest_file_path_name);
		System.out.println("Command for removing the empty line = ");
		System.out.println(cmd1);
		Process process1 = new ProcessBuilder().command("bash", "-c", cmd1).start();
		process1.waitFor();		

		//Case 3 : Delte the old file
		delete_old_files(matched_files);

		//Case 4 : Update the details
		int tbl_id1 =get_table_id(bditbdbtableid);
		//Update the details
		update_filesize(Integer.toString(tbl_id1),dest_file_path_name);

		success();
	}
	
	
	
	/**
	 * Deletes each matched name from the folder; a failed delete is logged and the loop goes on,
	 * without failing the task.
	 */
	public static void delete_old_files(List<String> downloaded_files) {
		
		if(table_format != 7) {
			for( String filename : downloaded_files) {
				File file = new File(destfolderpath + pathseparator + filename);       
				if(!file.delete())
				{
					logger.error("Failed to delete file");
					fileloger.error("Failed to delete file");
				}
		
				System.out.println("837 " + filename + " File Deleted " + destfolderpath + pathseparator + filename);	
			}
		}
		
		
	}

	/**
	 * Loads the table's static (bdi_attrib_8007) and dynamic (bdi_attrib_8006) patterns, the last
	 * row winning, and keeps each folder entry name that matchPattern.isMatched accepts, in
	 * listFiles order; a missing or unreadable folder gives an empty list.
	 */
	public static List<String> get_files_exists(String filepath, String bditableID) throws JsonProcessingException {

		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		String staticFileName = null;
		String dynamicFileName = null;
		params.put(1, Integer.parseInt(bditableID));

		List<Map<String, Object>> result = JsonToMapConveter.getQueryResult(logger, fileloger, taskid, attemptno,
				stepno, "",CONSTANTS_5101.GETFILENAMEPATTERN, params, 5101);

		for (Map<String, Object> res : result) {
			staticFileName = (res.get("bdi_attrib_8007") != null)? res.get("bdi_attrib_8007").toString(): null;
			dynamicFileName = (res.get("bdi_attrib_8006") != null)? res.get("bdi_attrib_8006").toString(): null;
		}		
		
		List<String> matched_files = new ArrayList<String>();		
		File f = new File(filepath);
		File[] files = f.listFiles();
		try {
			if(files != null) {
				for (int i = 0; i < files.length; i++) {
	               if(matchPattern.isMatched(files[i].getName(), staticFileName, dynamicFileName)){
	               		matched_files.add(files[i].getName());
	               	}
	        	}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			fileloger.info("Error occurred: " + e.toString());
			internal_error_occured("Error occurred while matching the file.");
		}
		System.out.print("The number of matched files in the directory are: " + matched_files.size());
		return matched_files;
	}
	

	
	/**
	 * Maps the bdi_attrib_1100 value to bdi_attrib_8000, the last row winning; with no row
	 * Integer.parseInt(null) throws NumberFormatException out of mergefiles.
	 */
	public static int get_table_id(String bditbdbtableid) throws JsonProcessingException {

		String tbl_id = null;
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		params.put(1, bditbdbtableid);
		List<Map<String, Object>> getResult = JsonToMapConveter.getQueryResult(logger, fileloger, taskid, attemptno,
				stepno, "",CONSTANTS_5101.GETTABLEID, params,5101);

		for (Map<String, Object> res1 : getResult) {
			tbl_id = res1.get("bdi_attrib_8000").toString();
		} 
		return Integer.parseInt(tbl_id);
	}

	/**
	 * Writes the result's line count to bdi_attrib_875 and its byte size to bdi_attrib_895;
	 * File.length gives 0 for a missing file, and the count stays 0 for table_format 7.
	 */
	public static void update_filesize(String tbl_id1, String file_path) throws Exception {
		
		stepdetail = "Giving out the size and number of record in the file.";

		long filesize = new File(file_path).length();
		long result = 0;
		
		if(table_format != 7){		
			try (FileReader input = new FileReader(file_path); LineNumberReader count = new LineNumberReader(input)) {
				// Skipping to the end makes LineNumberReader count line terminators, so a\nb\n
				// gives 2 but a\nb gives 1, the unterminated last line going uncounted.
				while (count.skip(Long.MAX_VALUE) > 0) {
				}
				result = count.getLineNumber();
				System.out.println("664 ====== System generated file " + file_path + " number of rows ==== "   +result);
			}
		}
		
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		params.put(1, result);
		params.put(2, tbl_id1);
		JsonToMapConveter.execUpdateSQL(logger, fileloger, taskid, attemptno, stepno, "", CONSTANTS_5101.UPDATETOTAL, params,5101);
		
		params = new LinkedHashMap<Integer, Object>();
		params.put(1, filesize);
		params.put(2, tbl_id1);
		JsonToMapConveter.execUpdateSQL(logger, fileloger, taskid, attemptno, stepno, "", CONSTANTS_5101.UPDATEREFRESH, params,5101);

	}

	/**
	 * Logs with the last stepdetail and marks the task Failure with a message naming the
	 * bdi_attrib_1100 value; it neither throws nor exits.
	 */
	public static void internal_error_occured(String step_error) throws JsonProcessingException {
		logger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + "," + step_error + ",0,41000,1");
		fileloger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + "," + step_error + ",0,41000,1");
		
		JsonToMapConveter.updateTaskDetails(fileloger, "Failure", taskid, serviceType, "Merge the file together "+bditbdbtableid+" Error",5101);
	}

	public static void success() throws JsonProcessingException {
		JsonToMapConveter.updateTaskDetails(fileloger, "Success", taskid, serviceType, null,5101);
	}

	
	public static void main(String[] args) throws Exception {
		mergefiles(args);
	}

}
