/*
 * Downloads packages one at a time and unpacks each into its consumer's directory. The head of
 * packages is the active download; addPackage only starts work when the queue goes from empty to
 * one entry, and each step is posted through mHandler. Connection callbacks write bytes to the
 * head's output stream. On finish the stream is closed, the zip unpacked and the head removed
 * before the next step is posted. A failed attempt leaves the head in place to retry, and the
 * final attempt asks for the full package.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Vector;

public class bfgPackageManager implements bfgURLConnectionListener
{
    private static final String TAG = "bfgPackageManager";
    /**
     * Attempts per package: attempts 1 and 2 use the URL as given, attempt 3 adds the full-package
     * flag, and a fourth call drops the package.
     */
    private static final int MAX_RETRY_COUNT = 3;

    // Attributes
    private Vector <bfgPackage> packages = new Vector<bfgPackage>();
    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper, so posted
     * download steps run on that thread.
     */
    private Handler mHandler = new Handler();
    private Runnable mDownloadInvoker;

    // Accessors for the Attributes
    public Vector <bfgPackage>  getpackages()   { return packages; }

    private static bfgPackageManager z_sharedInstance = null;

    /**
     * Created lazily on the first call, so the first caller's thread owns mHandler.
     */
    public static bfgPackageManager sharedInstance()
    {
        if(z_sharedInstance == null)
        {
            z_sharedInstance = new bfgPackageManager();
        }

        return z_sharedInstance;
    }

    public bfgPackageManager()
    {
        mDownloadInvoker =  new Runnable()
        {
            public void run()
            {
                // download
                downloadOperation();
            }
        };
    }

    public void addPackage( String url, bfgPackageConsumer consumer)
    {
        bfgPackage newPackage = new bfgPackage( url, consumer );
        addPackage( newPackage );
    }

    /**
     * A size of one means nothing was in flight, so a download starts; otherwise the package waits
     * behind the head.
     */
    private void addPackage( bfgPackage thePackage )
    {
        packages.add(thePackage);
        if (packages.size() == 1)
        {
            downloadNextPackage();
        }
    }

    /**
     * Appends &full_package=true only once; the indexOf check stops repeated calls from adding it
     * twice.
     */
    private void setPackageFull(bfgPackage thePackage)
    {
        String full = "&full_package=true";
        int index = thePackage.geturl().indexOf(full);
        if (index == -1)
        {
            String newURL = thePackage.geturl() + full;
            thePackage.seturl(newURL);
        }
    }

    private void downloadNextPackage()
    {
        mHandler.post( mDownloadInvoker );
    }

    /**
     * Works only on the head. The attempt count is raised before any check, so every run,
     * including retries after a failed stream or connection, counts toward the limit.
     */
    private void downloadOperation()
    {
        if (packages.size() > 0)
        {
            bfgPackage packageInfo = packages.get(0);
            packageInfo.setretryCount(packageInfo.getretryCount() + 1);
            if ( packageInfo.getretryCount() > MAX_RETRY_COUNT )
            {
                packages.remove(0);
                // Moves straight on to the next entry in the same call instead of posting.
                downloadOperation();
            }
            else
            {
                if( packageInfo.getretryCount() == MAX_RETRY_COUNT )
                {
                    setPackageFull(packageInfo);
                }

                String saveLocation = bfgUtils.stringByDeletingLastPathComponent(packageInfo.getfilename());
                File savePath = new File(saveLocation);

                boolean bPathExists = savePath.exists();
                if( savePath.exists() == false)
                {
                    bPathExists = savePath.mkdirs();
                }

                if( bPathExists == false )
                {
                    Log.d(TAG, "Failed to create output directory: " + saveLocation);

                    // Clear out our list of things to do - nothing we can do for now.
                    Log.d(TAG, "Clearing list of files to download");
                    // Drops every queued package; since the queue is then empty, the next
                    // addPackage starts downloading again.
                    packages.clear();
                }
                else
                {
                    if (packageInfo.getoutputStream() == null)
                    {
                        try
                        {
                            // Creating the stream truncates any partial zip left by an earlier
                            // attempt.
                            packageInfo.setoutputStream(new FileOutputStream( packageInfo.getfilename() ));
                        }
                        catch (Exception exception)
                        {
                            Log.d(TAG, "Exception encountered creating output stream: " + packageInfo.getfilename());
                        }
                    }

                    if (packageInfo.getoutputStream() == null)
                    {
                        Log.d(TAG, "Failed to create filestream: " + packageInfo.getfilename());
                        // Tried again, bounded by its attempt count, so the queue moves on.
                        downloadNextPackage();
                    }
                    else
                    {
                        String request = packageInfo.geturl();
                        Log.d(TAG, "Download URL = " + packageInfo.geturl());
                        // This object receives the connection's response, data, error and finish
                        // callbacks below.
                        bfgURLConnection urlConnection = new bfgURLConnection( request, this );
                        urlConnection.start();
                    }
                }
            }
        }
    }

    /**
     * A failure to open or unpack appends the package again. This runs while the package is still
     * the head, so after connectionDidFinishLoading removes the head, the copy at the tail remains
     * and keeps its attempt count. A null package path leaves the package neither requeued nor
     * updated.
     */
    private void unzipFile( bfgPackage thePackage )
    {
        // Unzip the file
        boolean success = false;

        // Open the zip file
        bfgZip zipArchive = new bfgZip();
        if ( zipArchive.zipOpenFile( thePackage.getfilename() ) )
        {
            // Set the directory we will be unzipping to
            String pathPackage = thePackage.getconsumer().getPackagePath();
            if ( pathPackage != null )
            {
                // Unzip!
                if ( zipArchive.unzipFileTo( pathPackage, true ) )
                {
                    Log.d(TAG, "Unzip success! Path = " + thePackage.getfilename());
                    success = true;
                }
                else
                {
                    Log.d(TAG, "Failure to unzip archive");
                    addPackage( thePackage );
                }
            }
            zipArchive.zipCloseFile();
        }
        else
        {
            Log.d(TAG, "Failure to open archive");
            addPackage( thePackage );
        }

        if ( success )
        {
            // Delete zip
            bfgUtils.deleteFile(thePackage.getfilename());
            // The zip is deleted first. After this step, files not listed as active are removed
            // from the package directory; a package that lacks one is requeued, not updated.
            if ( cleanupCache(thePackage) )
            {
                // Update
                thePackage.getconsumer().updated();
            }
        }
    }

    /**
     * Keeps only active files in the package directory. An active name counts as present if it or
     * its .webp variant exists, and both are then spared. Example: active [a.png] with directory
     * {a.webp, b.png} keeps a.webp and deletes b.png. The zip was deleted beforehand, so
     * package.zip is not in the listing. A missing active file marks the package full, requeues it
     * and returns false before anything is deleted.
     */
    private boolean cleanupCache( bfgPackage thePackage )
    {
        Log.d(TAG, "cleanupCache");

        Vector<String> activeFiles = thePackage.getconsumer().getActiveFiles();

        // Without a list of active files there is nothing to clean up
        if (activeFiles != null)
        {
            File packagePath = new File(thePackage.getconsumer().getPackagePath());
            File[] filesList = packagePath.listFiles();
            HashSet<String> directoryContents = new HashSet<String>();
            HashSet<String> uniqueActiveFilesSet = new HashSet<String>();
            int i;
            for (i = 0; i < filesList.length; i++)
            {
                directoryContents.add(filesList[i].getName());
            }

            // Remove duplicate entries from the active file list
            for (i = 0; i < activeFiles.size(); i++)
            {
                uniqueActiveFilesSet.add(activeFiles.get(i));
            }

            // Do any of our active files fail to exist?
            Object[] uniqueActiveFiles = uniqueActiveFilesSet.toArray();
            for (i = 0; i < uniqueActiveFiles.length; i++)
            {
                // Get filename
                String filename = uniqueActiveFiles[i].toString();
                String filenamewebp = bfgUtils.changeExtension(filename, "webp");

                // Does it exist?
                if ((directoryContents.contains(filename) == false) &&
                    (directoryContents.contains(filenamewebp) == false))
                {
                    Log.d(TAG, "Cache does not contain needed files! Redownloading full package for " + thePackage.geturl());

                    setPackageFull(thePackage);
                    addPackage( thePackage );

                    return false;
                }
                else
                {
                    // Remove from the list of files to be deleted
                    directoryContents.remove(filename);
                    directoryContents.remove(filenamewebp);
                }
            }

            // Delete files not in the active list.
            Object[] contentsOfDirectory = directoryContents.toArray();
            for (i = 0; i < contentsOfDirectory.length; i++)
            {
                String filename = contentsOfDirectory[i].toString();
                bfgUtils.deleteFile( thePackage.getconsumer().getPackagePath() + "/" + filename );
            }
        }

        return true;
    }

    public void connection(bfgURLConnectionInterface connection, int response)
    {
        // A bad status is only logged; the body still streams into the file and is unpacked on
        // finish.
        if ( response != 200 )
        {
            Log.d(TAG, "connection didReceiveResponse bad status Code = " + response);
        }
    }

    /**
     * Each chunk is appended to the head's stream and flushed; write errors are logged and the
     * download continues.
     */
    public void connection(bfgURLConnectionInterface connection, byte[] data)
    {
        if( packages != null && packages.size() > 0 )
        {
            try
            {
                bfgPackage packageInfo = packages.get(0);
                if ( packageInfo.getoutputStream() != null )
                {
                    packageInfo.getoutputStream().write(data);
                    packageInfo.getoutputStream().flush();
                }
            }
            catch (Exception exception)
            {
                Log.d(TAG, "Exception encountered reading from connection stream");
            }
        }
    }

    public void connection(bfgURLConnectionInterface connection, String error)
    {
        Log.d(TAG, "connection didFailWithError");
        // The failed package stays at the head and is tried again, bounded by its attempt count,
        // into a new file: its stream is closed here.
        if ( packages.size() > 0 && packages.get(0).getoutputStream() != null )
        {
            try
            {
                packages.get(0).getoutputStream().close();
            }
            catch (Exception exception)
            {
                Log.d(TAG, "Exception encountered closing output stream");
            }
            packages.get(0).setoutputStream(null);
        }
        // This re-enters downloadOperation for the same head, which raises its attempt count.
        downloadNextPackage();
    }

    /**
     * Closes the stream first so the whole zip is on disk before unzipFile reads it; the head is
     * removed after unpacking even when that failed, since unzipFile requeues failures itself.
     */
    public void connectionDidFinishLoading(bfgURLConnectionInterface connection)
    {
        if ( packages != null && packages.size() > 0 )
        {
            bfgPackage packageInfo = packages.get(0);
            if ( packageInfo.getoutputStream() != null )
            {
                try
                {
                    packageInfo.getoutputStream().close();
                    packageInfo.setoutputStream(null);
                }
                catch (Exception exception)
                {
                    Log.d(TAG, "Exception encountered finishing loading");
                }
            }
            unzipFile(packageInfo);
            packages.remove(0);
        }

        downloadNextPackage();
    }
}
