/*
 * Collects appended text in a file named "tmpJson" in the cache temp directory instead of in
 * memory. dataToString flushes the writer, reads the file back as a string, then closes the writer
 * and drops both references.
 */
package com.zentetix.miacore.core;

import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MIAAppendable implements Appendable{

	private FileWriter writer;
	private File tmpJson;
	
	public MIAAppendable() {
		tmpJson = new File(PathManager.getInstance(null).getCacheTmpDir(), "tmpJson");		
		
		try {
			tmpJson.createNewFile();
			
			writer = new FileWriter(tmpJson);
						
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public Appendable append(char c) throws IOException {
				
		writer.append(c);
		
		return this;
	}

	@Override
	public Appendable append(CharSequence sequence) throws IOException {
		
		writer.append(sequence);		
		
		return this;
	}

	@Override
	public Appendable append(CharSequence seq, int start, int end) throws IOException {

		writer.append(seq, start, end);		
		
		return this;
	}

	public String dataToString(){
		String string = "";
		
		try {
			
			if (writer != null) {
				writer.flush();
			}
			string = Utils.fileToString(tmpJson);
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}finally{
			// Once this has run, the writer is null and later append calls throw, so each instance
			// can be read only once, after all appending is done.
			tmpJson = null;
			try {
				writer.flush();
				writer.close();
				writer = null;
				System.gc();
			}catch (Exception e) {
				// closing failures are ignored
			}
		}
		
		return string;
	}
}
