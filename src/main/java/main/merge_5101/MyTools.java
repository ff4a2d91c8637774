/*
 * Builds the merged output file that Merge5101 asks for. MergeFiles edits each source in place
 * with sed so it ends in a newline and, when header_flg is nonzero, loses a first line repeating
 * the first non-empty file's header. It then sums the source sizes and either streams them through
 * hadoop fs -cat into hadoop fs -put or, for smaller totals, appends them in list order through
 * mergeFiles and transfer, which write a newline between files but not after the last.
 */
package main.merge_5101;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyTools 
{

	private static Logger fileloger = LoggerFactory.getLogger("timeBased");
	private static Logger logger = LoggerFactory.getLogger("Merge_5101");
	
	// Wraps a value in single quotes so bash treats it as one literal word
	static String shellQuote(String value)
	{
		// Each embedded quote closes the quoting, adds an escaped quote and reopens it, so it's
		// becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	public static void MergeFiles(List<String> matched_files, String dest_file_path_name, String path, int header_flg) throws IOException
	{
		System.out.println("inside merge files");
		System.out.println("dest_file_path_name === " +dest_file_path_name);
		System.out.println("path === " +path);
		File output = new File(dest_file_path_name);
		List<File> f = new ArrayList<File>();
		for(String s : matched_files)
		{
			f.add(new File(path+s));
		}
		
		/*
		 * Logs each file's size and row count and strips repeated headers
		 */
		
		long fileSize = 0;
		// Counts non-empty files seen while header_flg is nonzero; the first such file supplies
		// header_1, and only files after it are compared.
		int x = 0;
		String header_1 = null;
		String header_2 = null;
		
		try {			  
			for(File fs :f) {
                fileSize = fs.length();
                long result = 0;

				try (FileReader input = new FileReader(fs);
						LineNumberReader count = new LineNumberReader(input)) {
					
					while (count.skip(Long.MAX_VALUE) > 0) {
					}
					result = count.getLineNumber();
		                      
					System.out.println("Original File "+fs+" Size " + fileSize + " number of rows " + result);
				}
				//make sure the file ends with a newline
				String cmd = "sed -i -e '$a\\' " +shellQuote(fs.toString());
				System.out.println("cmd = " +cmd);
				Process process = new ProcessBuilder().command("bash", "-c", cmd).start();
				process.waitFor();
				
				//removing header from subsequent files
				
				if(fileSize != 0) {					
					if(header_flg != 0) {			
						
						if(x == 0){
							header_1 = Files.readFirstLine(fs, Charsets.UTF_8).trim();
						} 
						System.out.println("header_1 = "+header_1);
						
						header_2 = Files.readFirstLine(fs, Charsets.UTF_8).trim(); 
						System.out.println("header_2 = "+header_2);
						System.out.println("x = "+x);
						
						// Both headers are trimmed first, so trailing spaces or a carriage return
						// do not block a match; if every file starts with id,name, files two
						// onward lose that line, while a file with a different first line keeps
						// it.
						if(x>0 && header_1.equals(header_2)){						
							String cmd1 = "sed -i '1d' "+shellQuote(fs.toString()); 
							System.out.println("cmd = " +cmd1);
							Process process1 = new ProcessBuilder().command("bash", "-c", cmd1).start();
							process1.waitFor();
							
						} 	
						x++;
					}
				}
			}
		}
		catch (IOException | InterruptedException e) {
			System.out.println("Exception" + e);
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
		}
		
		fileSize = 0;
		for(File fl: f) {
			fileSize += fl.length();
		}
		System.out.println("filesize = "+(fileSize/(1024.0*1024)+" MB"));
	
		// Integer division of bytes by 1048576 means the hadoop path needs at least 101 MiB:
		// 105,906,175 bytes gives 100 and stays local, 105,906,176 gives 101.
		if((fileSize/(1024*1024)) > 100)
		{
			mergeFilesHdfs(f, output);
		}
		else
		{
			System.out.println("Number of files " +f.size());
			int FileMergedcount = 0;
			int TotalNumberofFiles = f.size();
			for( File fs : f)
			{
				System.out.println("126 FileMergedcount == " +FileMergedcount);
				FileMergedcount++;
				mergeFiles(output, fs,FileMergedcount,TotalNumberofFiles);
				System.out.println("129 FileMergedcount == " +FileMergedcount);
			}
		}
		
		if(output.exists())
		{
			System.out.println("141 FILE EXISTS __________");
		}
		
	}
	
	private static void mergeFilesHdfs(List<File> f, File output) throws IOException
	{
		String cmd = "";
  	    for(File f1: f) {
  	    	cmd += shellQuote(f1.toString())+" ";
  	    }
		// pipefail makes a failing cat, not only a failing put, give a non-zero exit, which
		// becomes an IOException for the caller.
		cmd = "set -o pipefail; hadoop fs -cat "+cmd+" | hadoop fs -put - "+shellQuote(output.toString());
  	    System.out.println(cmd);

  	    
  	    try {
			Process process = new ProcessBuilder().command("bash", "-c", cmd).start();
			process.waitFor();
			int ret = process.exitValue();
			if (ret != 0) {
				throw new IOException("hadoop fs exited with " + ret);
			}
			
			// If the output is not visible locally after the put, waits 30 seconds once and
			// returns without checking again.
			if (!output.exists()) {
				TimeUnit.SECONDS.sleep(30);
			}

			System.out.println("166 -------- ret == " +ret);
			
		} catch (IOException e) {
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
			throw e;
		} catch (InterruptedException e) {
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
		}
  	     
	}
	private static final void transfer(Reader source, Writer destination,int FileMergedcount,int TotalNumberofFiles) throws IOException {
	
		System.out.println("191 FileMergedcount = "+FileMergedcount);
		System.out.println("192 TotalNumberofFiles =  " +TotalNumberofFiles);
	  char[] buffer = new char[16384];
	  int len = 0;
	  String contentToAppend = "\n";
	   while((len = source.read(buffer)) > 0) 
	   {
	      destination.write(buffer, 0, len);
	   }
	    
	   System.out.println("202 len =  " +len);
	    // Every file but the last is followed by a newline; as sources already end in one, this
	    // leaves a blank line that Merge5101 later removes with sed.
	    if(FileMergedcount==TotalNumberofFiles)
	    {
	    	System.out.println("204 returning");
	    	return;
	    }
	    else
	    {
		    destination.write(contentToAppend);
	    }
	}

	
    public static void mergeFiles(File output, File fileName,int FileMergedcount,int TotalNumberofFiles) throws IOException {
    	System.out.println("216 running for "+fileName);	

    	System.out.println("217 output = " +output);
    	
        // APPEND with CREATE keeps whatever the output already holds, so each call adds one more
        // file to its end; both streams use UTF-8.
        try (Reader sourceA = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "utf-8"));
            Writer destination = java.nio.file.Files.newBufferedWriter(output.toPath(), 
              StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
           
            transfer(sourceA, destination,FileMergedcount,TotalNumberofFiles);
        }
        catch (IOException e) {
        	e.printStackTrace();
        	throw e;
        }
    }

}
