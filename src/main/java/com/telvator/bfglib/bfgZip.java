/*
 * Holds one open ZipFile between zipOpenFile and zipCloseFile and extracts its entries to a
 * directory in between. unzipFileTo needs a prior successful zipOpenFile and mounted external
 * storage. It copies each file entry through a 4096-byte buffer and creates missing folders as it
 * goes.
 */
package com.telvator.bfglib;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class bfgZip {
    private static final String TAG = "bfgZip";

    private ZipFile zipFile;
	

	public boolean zipOpenFile(String fileName) 
	{
		try 
		{
			zipFile = new ZipFile(fileName);
		} 
		catch (Exception e) 
		{
			Log.d(TAG, "Exception encountered opening zip file: " + fileName);
		}
		
		// Failure is only logged; the result tells the caller whether zipFile is set.
		return zipFile != null;
	}
	
	public boolean zipCloseFile() 
	{
		
		if (zipFile != null)
		{
			String fileName = zipFile.getName();
			try 
			{
				zipFile.close();
			}
			catch (Exception e) 
			{
				Log.d(TAG, "Exception encountered closing zip file: " + fileName);
			}
			zipFile = null;
		}
		
		// Always true, even when close throws.
		return true;
	}
	
	public boolean unzipFileTo(String path, boolean overwrite) 
	{
		boolean success = true;

        ZipEntry entry = null;

		String state = Environment.getExternalStorageState();

		// Checked even when path is not on external storage; if storage is unmounted nothing is
		// extracted and the result is false.
		if ( Environment.MEDIA_MOUNTED.equals(state) ) 
		{
			try 
			{
				File outpath = new File(path);
				outpath.mkdirs();
				// entries resolving outside this directory are skipped
				String basePath = outpath.getCanonicalPath() + File.separator;
				byte[] buffer = new byte[4096];
				
				// Throws NullPointerException if no file is open, which the catch turns into a
				// false result.
				Enumeration <? extends ZipEntry> entries = zipFile.entries();

				while (entries.hasMoreElements())
				{
                    entry = entries.nextElement();
	
					if (entry.isDirectory())
					{
						File fl = null;
						//directory override isn't handled, nor is failure
						fl = new File(path + "/" + entry.getName());
						if (fl.getCanonicalPath().startsWith(basePath))
						{
							fl.mkdirs();
						}
					}
					else 
					{
						String outFileName = path + "/" + entry.getName();
						// For example an entry named ../x resolves above basePath and is skipped
						// without failing the call.
						if (!new File(outFileName).getCanonicalPath().startsWith(basePath))
						{
							continue;
						}
						InputStream is = zipFile.getInputStream(entry);					
						
						// Truncates an existing file; its folder is made when no entry made it.
						new File(outFileName).getParentFile().mkdirs();
						OutputStream os = new FileOutputStream(outFileName);
						
						int iReadAmount;
						
						do
						{
							iReadAmount = is.read(buffer, 0, buffer.length);
							
							if (iReadAmount > 0)
							{
								os.write(buffer, 0, iReadAmount);
							}
							
						} while (iReadAmount >= 0);
						
						os.flush();
						os.close();
						is.close();
					}
				}
			} catch (Exception e) 
			{
			    if (entry != null)
                {
                    Log.d(TAG, "unzipFileTo(): Exception encountered reading zip entry "
                            + entry.getName() + " from path " + path, e);
                }
                else
                {
                    Log.d(TAG, "unzipFileTo(): Exception encountered extracting file: " + path, e);
                }

                // Any exception stops the whole extraction; files written before it stay on disk.
                success = false;
			}
		}
		else
		{
			success = false;
		}

		return success;
	}
}
