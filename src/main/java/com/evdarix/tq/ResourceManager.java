/*
 * Loads bitmaps from three places: the app's assets, Android resources by id, and a remote server
 * whose downloads are kept as files on external storage. GetInstance creates the single instance
 * lazily, and Init must run once with a Context before most methods: it sets up the asset manager,
 * the resource cache, the download bookkeeping, the decode options and the density factor. A
 * name-based load tries assets, then the stored file, then an AsyncTask download. Requests for the
 * same file share one download, and pooled downloads are capped and queued under the
 * m_imageDownloadRequests lock. Static helpers recolour bitmaps by hue rotation and colour
 * overlay, and Recycle or FreeInstance cancels tracked downloads and recycles cached bitmaps.
 */
package com.evdarix.tq;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.ItemSlot.ItemSlotEnum;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.ExceptionUtil;
import com.evdarix.tq.utils.FlurryUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.osmdroid.tileprovider.util.StreamUtils;

/** Singleton class
 *
 */
public class ResourceManager
{

   /*****************************************
    * This is the singleton instance member *
    *****************************************/
   
   private static ResourceManager      m_instance = null;

   /***********************
    * Static member data  *
    ***********************/
   
   private static final String TAG = "ResourceManager";
   /**
    * Remote root for downloads, read from the system property tq.resources.url with a built-in
    * default. It is not final because Init appends "mdpi/" on 160 dpi screens. The endsWith check
    * stops a later Init on a fresh instance from appending it a second time.
    */
   private static String BASE_URL = System.getProperty("tq.resources.url", "http://resources.example/resources/");
   /**
    * Every name-based method appends this suffix, so callers pass names without it. "images/x"
    * becomes "images/x.png.tq" in the assets, on disk and in the download URL alike.
    */
   private static final String IMAGE_FILE_EXT = ".png.tq";
   /**
    * Size of the chunk buffer in copy and of the buffered output stream that collects a download.
    */
   private static final int IO_BUFFER_SIZE = 4096;
   /**
    * Limits only pooled downloads. Non-pooled tasks are never put in the task map, so they do not
    * count toward this cap.
    */
   private static final int MAX_CONCURRENT_DOWNLOADS = 15;
   
   /**********************
    * Public member data *
    **********************/
   
   public static boolean SCREEN_LAYOUT_LONG;
   /**
    * Filled from the configuration by Init. Being static, it can be read without the instance, but
    * it keeps its default of 0 (and false for SCREEN_LAYOUT_LONG) until Init has run.
    */
   public static int SCREEN_LAYOUT_SIZE;
   
   /************************
    * Private member data  *
    ************************/
   
   private Context                     m_context;
   /**
    * Source for the first lookup in both name-based LoadImage methods.
    */
   private AssetManager                m_assetManager;
   /**
    * Purgeable and never density-scaled. Used for asset, stored and downloaded images.
    */
   private BitmapFactory.Options       m_options;
   /**
    * RGB_565 options for Load16BitImage. Whether they scale depends on the density factor, see
    * Init.
    */
   private BitmapFactory.Options       m_16BitOptions;
   /**
    * RGB_565 options that always scale to the screen density, used by Load16BitImageWithScale.
    */
   private BitmapFactory.Options       m_16BitOptionsWithScale;
   /**
    * Ratio of the screen density to 240 dpi for the four buckets handled in Init, and 2 for any
    * other density.
    */
   private double                      m_densityScaleFactor; 
   /**
    * LRU cache of resource bitmaps keyed by the resource id as a string. Set to null by Recycle.
    */
   private BitmapCache                 m_bitmapCache;
   /**
    * Root folder for stored images. Init sets it only when external storage is writable at that
    * moment.
    */
   private String                      m_baseFilePath;
   /**
    * Set together with m_externalStorageWriteable by checkExternalStorageStage. That runs at Init
    * and again before each disk write in downloadBitmap.
    */
   private boolean                     m_externalStorageAvailable = false;
   private boolean                     m_externalStorageWriteable = false;
   /**
    * Maps a file name, including the suffix, to the containers waiting for it. A key is present
    * only while a download for that file is in flight or queued. The map object is also the lock
    * guarding m_currentImageDownloadTasks and m_pendingImageRequests.
    */
   private HashMap<String, ArrayList<BitmapContainer>> m_imageDownloadRequests;
   /**
    * Started pooled tasks keyed by file name. Its size is the number compared with
    * MAX_CONCURRENT_DOWNLOADS.
    */
   private HashMap<String, ImageDownloadTask> m_currentImageDownloadTasks;
   /**
    * Pooled requests that found all slots busy, started in FIFO order as tasks finish or are
    * cancelled.
    */
   private LinkedList<ImageRequest>     m_pendingImageRequests;
   
   /**************************************************************
    * (1) Make the constructor private to prevent the use of "new"
    **************************************************************/
   
   private ResourceManager()
   {
      // GetInstance calls this only when no instance exists. The guard rejects any other
      // construction while an instance is live.
      if (null != m_instance)
      {
         throw new IllegalStateException ("Already instantiated");
      }
   }

   /*****************************************
    * (2) Declare a public static method that returns 
    *     the singleton instance.  This method 
    *     takes care of lazy instantiation as well. 
    *****************************************/
   
   public static ResourceManager GetInstance()
   {
      // The first call creates the instance, which has no context until Init is called.
      if (m_instance == null )
      {
         m_instance = new ResourceManager();
      }
      
      return m_instance;
   }
   
   public static boolean isInitialized()
   {
      // True as soon as GetInstance has run, even if Init has not.
      return (null != m_instance);
   }
   
   public static void FreeInstance()
   {
      if (null != m_instance)
      {
         // Cancels tracked downloads and recycles cached bitmaps before the reference is dropped.
         // The next GetInstance returns a new instance that needs Init again.
         m_instance.Recycle();
      }
      
      m_instance = null;
   }
   
   /***************************
    * Metodos publicos        *
    ***************************/
   
   public Context GetContext()
   {
      // Null until Init has run.
      return m_context;
   }
   
   public void Init(Context context)
   {
      // Only the first call per instance does anything. Later calls with a different context are
      // ignored.
      if (null == m_context)
      {
         m_context = context;
         m_assetManager = context.getAssets();
         
         // Holds up to 50 resource bitmaps, see BitmapCache.
         m_bitmapCache = new BitmapCache (50);
         
         m_imageDownloadRequests = new HashMap <String, ArrayList<BitmapContainer>>();
         m_pendingImageRequests = new LinkedList<ImageRequest>();
         m_currentImageDownloadTasks = new HashMap<String, ImageDownloadTask>();
         
         // The storage flags must be known before deciding whether to set the base path.
         checkExternalStorageStage();
         
         if (m_externalStorageWriteable)
         {
            // Stored images live under this folder, mirroring the asset paths.
            m_baseFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.evdarix.tq/resources/" ;
         }
         
         DisplayMetrics dm = context.getResources().getDisplayMetrics();

         // Options shared by all name-based decodes. inScaled false keeps images at their stored
         // pixel size.
         m_options = new BitmapFactory.Options();
         m_options.inPurgeable = true;
         m_options.inScaled = false;
         
         // Keeps only the size bits of screenLayout. The long flag is tested separately below.
         SCREEN_LAYOUT_SIZE = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
         if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES)
         {
            SCREEN_LAYOUT_LONG = true;
         }
         else
         {
            SCREEN_LAYOUT_LONG = false;
         }
         
         // Calculate scaling
         if (dm.densityDpi == 240)
         {
            // 240 dpi is the reference, so assets authored for it are used at 1:1.
            m_densityScaleFactor = 1;
         }
         else if (dm.densityDpi == 120)
         {
            m_densityScaleFactor = 0.5;
         }
         else if (dm.densityDpi == 160)
         {
            // 160/240. These screens also fetch downloads from the mdpi folder of the server.
            m_densityScaleFactor = 0.6666666666666667;
            
            // Set the right URL
            if (!BASE_URL.endsWith("mdpi/"))
            {
               // The default root becomes the same root followed by "mdpi/", and every URL built
               // in downloadBitmap uses it.
               BASE_URL = BASE_URL + "mdpi/";
            }
         }
         else if (dm.densityDpi == 320)
         {
            // 320/240.
            m_densityScaleFactor = 4 / 3.0;
         }
         else
         {
            // Any density other than 120, 160, 240 or 320 falls here.
            m_densityScaleFactor = 2;
         }
         
         m_16BitOptions = new BitmapFactory.Options();
         m_16BitOptions.inPreferredConfig = Bitmap.Config.RGB_565;
         m_16BitOptions.inPurgeable = true;
         m_16BitOptions.inDither = true;
         // Scaling is on only below 240 dpi (factor 0.5 or 0.667), so BitmapFactory shrinks
         // resources to the screen. At 240 dpi and above they are decoded unscaled.
         m_16BitOptions.inScaled = (m_densityScaleFactor < 1) ? true : false;
         
         m_16BitOptionsWithScale = new BitmapFactory.Options();
         m_16BitOptionsWithScale.inPreferredConfig = Bitmap.Config.RGB_565;
         m_16BitOptionsWithScale.inPurgeable = true;
         m_16BitOptionsWithScale.inDither = true;
         // Always scaled to the screen density, whatever the factor.
         m_16BitOptionsWithScale.inScaled = true;
      }
   }
   
   public double GetDensityScaleFactor()
   {
      return m_densityScaleFactor;
   }
   
   public boolean IsImageFileExists(String filename)
   {
      // Checks only the stored copy on external storage, not the assets.
      filename += IMAGE_FILE_EXT;
      
      // Unavailable storage short-circuits to false before any File is built.
      if (m_externalStorageAvailable && new File(m_baseFilePath + filename).exists())
      {
         return true;
      }
      
      return false;
   }
   
   public void DeletePlayerDialogAnimsFiles()
   {
      // Skipped while the tutorial runs, matching SaveBitmap, which also writes nothing then.
      if (!TutorialManager.GetInstance().IsRunning())
      {
         // Frames 0 to 4, the same five frames SaveUserItemImages produces.
         for (int i = 0; i < 5; ++i)
         {
            String filename = "images/animations/dialog/player_" + i + IMAGE_FILE_EXT;
      
            File file = new File(m_baseFilePath + filename);
      
            if (file.exists())
            {
               file.delete();
            }
         }
      }
   }
   
   public boolean SaveBitmap(Bitmap b, String filename) 
   {
      // During the tutorial nothing is written and the result is false.
      if (TutorialManager.GetInstance().IsRunning())
      {
         return false;
      }
      
      BufferedOutputStream out = null; 
      boolean imageSuccessfullySaved = false;
      System.currentTimeMillis();
      // Test if SD card available
      if (m_externalStorageAvailable && m_externalStorageWriteable)
      {
         // The suffix is added only on this path, so the stored name matches what the name-based
         // LoadImage looks for on disk.
         filename += IMAGE_FILE_EXT;
         File file =new File(m_baseFilePath + filename);
         File dir = file.getParentFile();
         
         System.currentTimeMillis();
         if (!dir.exists())
         {
            // If the folder cannot be created, the method returns false without opening a stream.
            if (!dir.mkdirs())
            {
               return false;
            }
         }
         
         try 
         {
            // The file is created here, so with a null bitmap an empty file is left and the result
            // stays false.
            out = new BufferedOutputStream(new FileOutputStream(file.getPath()), 8 * 1024);
            
            if (b != null)
            {
               // PNG is lossless, so the quality value of 100 has no effect on the output.
               imageSuccessfullySaved = b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
         } catch (IOException e) {
            imageSuccessfullySaved = false;
         } finally {
             if (out != null)
             {
               // Closes the stream on every path, including after a failed compress.
               StreamUtils.closeStream(out);
             } 
         }
      }
      
      return imageSuccessfullySaved;
   }

   /**
    * Reads only from the assets, with no disk or download fallback. It returns null for a missing
    * asset, a failed decode or an out-of-memory error.
    */
   public Bitmap LoadImage(String filename)
   {
      Bitmap b = null;
      filename += IMAGE_FILE_EXT;
      InputStream i = null;
      
      try
      {
         i = m_assetManager.open(filename);
         if(i!=null)
         {
            // Uses m_options, so the image keeps its stored pixel size.
            b = BitmapFactory.decodeStream(i,null,m_options);
         }
      }
      catch(IOException e)
      {
         
      }
      catch (OutOfMemoryError e)
      {
         // The error is reported and a collection is requested; the method then returns null.
         FlurryUtil.OnError("Out of memory.", "LoadImage(String fileName) " + filename, TAG);
         System.gc();
      }
      finally
      {
         if(i!=null)
         {
            try
            {
               i.close();
               i = null;
            }
            catch (IOException e)
            {
               
            }
         }
      }
      
      return b;
   }
   
   /**
    * Tries the assets, then the stored file, then a download, handing any bitmap to
    * bitmapContainer with the given id. Local hits reach the container before this returns;
    * downloads reach it later through onPostExecute. It returns true only after an out-of-memory
    * error, and false otherwise, including when a download was queued.
    */
   public boolean LoadImage(String filename, BitmapContainer bitmapContainer, int id, boolean loadWithPool)
   {
      Bitmap b = null;
      filename += IMAGE_FILE_EXT;
      InputStream i = null;
      
      try
      {
         // A missing asset throws IOException here, leaving i null so the fallback below runs.
         i = m_assetManager.open(filename);
         if(i!=null)
         {
            b = BitmapFactory.decodeStream(i,null,m_options);
            // The container is also told when decoding yields null, and the disk fallback below
            // then tries again.
            bitmapContainer.SetBitmap(b, id);
         }
      }
      catch (IOException e)
      {
         
      }
      catch (OutOfMemoryError e)
      {
         FlurryUtil.OnError("Out of memory.", "LoadImage(String fileName, BitmapContainer bitmapContainer, int id, boolean loadWithPool) " + filename, TAG);
         System.gc();
         // Returning from the catch still runs the finally block, which closes the stream. The
         // disk and download fallbacks are skipped.
         return true;
      }
      finally
      {
         if(i != null)
         {
            try 
            {
               i.close();
            }
            catch (IOException e)
            {
               
            }
         }
      }
      
      // i is not cleared after closing, so a null i means the asset was missing. A null b covers
      // both a missing asset and a failed decode.
      if (i == null || b == null)
      {
          // A stored copy exists, for example one written by an earlier downloadBitmap, so it is
          // decoded instead of downloaded.
          if (m_externalStorageAvailable && new File(m_baseFilePath + filename).exists())
          {
             try
             {
                b = BitmapFactory.decodeFile(m_baseFilePath + filename, m_options);
                if (null != b)
                {
                   bitmapContainer.SetBitmap(b, id);
                }
             }
             catch (OutOfMemoryError e)
             {
                FlurryUtil.OnError("Out of memory.", "LoadImage(String fileName, BitmapContainer bitmapContainer, int id, boolean loadWithPool) " + filename, TAG);
                System.gc();
                return true;
             }
          }
          else
          {
             // The lookup, the registration and the task start happen under one lock, so
             // onPostExecute cannot remove the entry in between.
             synchronized (m_imageDownloadRequests)
             {
                ArrayList<BitmapContainer> requests = m_imageDownloadRequests.get(filename);
                // A list means a download for this file is already running or queued. The
                // container joins it, and no second download starts.
                if (null != requests)
                {
                   requests.add(bitmapContainer);
                }
                else
                {
                   requests = new ArrayList<BitmapContainer>();
                   requests.add(bitmapContainer);
                   m_imageDownloadRequests.put(filename, requests);
                   // Only a new key starts or queues a download.
                   if (loadWithPool)
                   {
                      // Pooled downloads are capped at MAX_CONCURRENT_DOWNLOADS (15). Further ones
                      // wait in FIFO order and are started as slots free up.
                      if (m_currentImageDownloadTasks.size() < MAX_CONCURRENT_DOWNLOADS)
                      {
                         startDownloadTask(filename, id);
                      }
                      else
                      {
                         // Waits for a slot. onPostExecute or CancelLoadImage polls it when a slot
                         // frees.
                         m_pendingImageRequests.add(new ImageRequest(id, filename));
                      }
                   }
                   else
                   {
                      // Runs outside the pool: it is not entered in the task map, so it is not
                      // counted toward the cap, and Recycle and CancelLoadImage do not cancel it.
                      ImageDownloadTask task = new ImageDownloadTask(filename, id, false);
                      task.execute(new Void[] {});
                   }
                }
             }
          }
      }
      
      return false;
   }
   
   /**
    * Decodes a resource as RGB_565, which has no alpha and uses 2 bytes per pixel. It scales only
    * on screens below 240 dpi, needs Init for m_context, and returns null after an out-of-memory
    * error.
    */
   public Bitmap Load16BitImage (int rid)
   {
      Bitmap b = null;
      
      try
      {
         b = BitmapFactory.decodeResource(m_context.getResources(), rid, m_16BitOptions);
      }
      catch(OutOfMemoryError e)
      {
         // The report names the resource when it can, otherwise which reference was null.
         FlurryUtil.OnError("Out of memory.", "Load16BitImage(int resId) " + ((null != m_context && null != m_context.getResources()) ? m_context.getResources().getResourceName(rid) :
            (null == m_context ? "null == m_context" :
               ("null == m_context.getResources()"))), TAG);
         
         System.gc();
      }
      
      return b;
   }

   /**
    * Same as Load16BitImage, but the decode always scales to the screen density.
    */
   public Bitmap Load16BitImageWithScale (int rid)
   {
      Bitmap b = null;
      
      try
      {
         b = BitmapFactory.decodeResource(m_context.getResources(), rid, m_16BitOptionsWithScale);
      }
      catch(OutOfMemoryError e)
      {
         FlurryUtil.OnError("Out of memory.", "Load16BitImage(int resId) " + ((null != m_context && null != m_context.getResources()) ? m_context.getResources().getResourceName(rid) :
            (null == m_context ? "null == m_context" :
               ("null == m_context.getResources()"))), TAG);

         System.gc();
      }
      
      return b;
   }
   
   public Bitmap LoadImage(int rid)
   {
      // Decodes on every call without using the cache.
      return LoadImage(rid, false);
   }
   
   /**
    * Fresh options with default settings except inScaled, so the bitmap has the resource's own
    * pixel size and is not purgeable.
    */
   public Bitmap LoadImageWithoutScale(int rid)
   {
      Bitmap b = null;
      
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inScaled = false;
      
      try
      {
         b = BitmapFactory.decodeResource(m_context.getResources(), rid, options);
      }
      catch(OutOfMemoryError e)
      {
         FlurryUtil.OnError("Out of memory.", "LoadImageWithoutScale(int resId) " + ((null != m_context && null != m_context.getResources()) ? m_context.getResources().getResourceName(rid) :
            (null == m_context ? "null == m_context" :
               ("null == m_context.getResources()"))) + ExceptionUtil.GetStackTraceString(e), TAG);
         System.gc();
      }
      
      return b;
   }
   
   /**
    * Before Init there is no context, so a 1x1 RGB_565 bitmap is returned instead of null. With
    * saveToCache, the decoded bitmap is shared through the LRU cache.
    */
   public Bitmap LoadImage(int rid, boolean saveToCache)
   {
      Bitmap b = null;
      
      if (m_context == null)
      {
         b = Bitmap.createBitmap(1, 1, Config.RGB_565);
         Canvas c = new Canvas(b);
         c.drawColor(Color.TRANSPARENT);
         return b;
      }
      
      if (saveToCache)
      {
         // The key is the resource id written as a decimal string.
         b = m_bitmapCache.get(String.valueOf(rid));
         
         // A cached bitmap that was recycled meanwhile, for example by Recycle's sweep or by
         // passing it to CreateModifiedBitmap, is decoded again and replaces the stale entry.
         if (b == null || b.isRecycled())
         {
            try
            {
               b = BitmapFactory.decodeResource(m_context.getResources(), rid);
            }
            catch(OutOfMemoryError e)
            {
               FlurryUtil.OnError("Out of memory.", "LoadImage(int resId, boolean saveToCache) " + ((null != m_context && null != m_context.getResources()) ? m_context.getResources().getResourceName(rid) :
                  (null == m_context ? "null == m_context" :
                     ("null == m_context.getResources()"))) + ExceptionUtil.GetStackTraceString(e), TAG);

               System.gc();
               // On failure nothing is cached and null is returned.
               return null;
            }
            
            // May evict the least recently used entry once more than 50 are held.
            m_bitmapCache.put(String.valueOf(rid), b);
         }
      }
      else
      {
         try
         {
            b = BitmapFactory.decodeResource(m_context.getResources(), rid);
         }
         catch(OutOfMemoryError e)
         {
            FlurryUtil.OnError("Out of memory.", "LoadImage(int resId, boolean saveToCache) " + ((null != m_context && null != m_context.getResources()) ? m_context.getResources().getResourceName(rid) :
               (null == m_context ? "null == m_context" :
                  ("null == m_context.getResources()"))) + ExceptionUtil.GetStackTraceString(e), TAG);

            System.gc();
         }
      }
      
      return b;
   }
   
   /**
    * With isPurgable false this is the same as LoadImage(rid, saveToCache). Otherwise it decodes
    * purgeable bitmaps but uses the same cache keys, so an id already cached by either variant
    * returns whichever bitmap is stored.
    */
   public Bitmap LoadImage(int rid, boolean saveToCache, boolean isPurgable)
   {
      if (!isPurgable)
      {
         return LoadImage(rid, saveToCache);
      }
      
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPurgeable = true;
      
      Bitmap b = null;
      
      if (saveToCache)
      {
         b = m_bitmapCache.get(String.valueOf(rid));
         
         if (b == null || b.isRecycled())
         {
            try
            {
               b = BitmapFactory.decodeResource(m_context.getResources(), rid, options);
            }
            catch(OutOfMemoryError e)
            {
               FlurryUtil.OnError("Out of memory.", "LoadImage(int resId, boolean saveToCache, boolean isPurgable) " + ((null != m_context && null != m_context.getResources()) ? m_context.getResources().getResourceName(rid) :
                  (null == m_context ? "null == m_context" :
                     ("null == m_context.getResources()"))) + ExceptionUtil.GetStackTraceString(e), TAG);

               System.gc();
               return null;
            }
            
            m_bitmapCache.put(String.valueOf(rid), b);
         }
      }
      else
      {
         try
         {
            b = BitmapFactory.decodeResource(m_context.getResources(), rid, options);
         }
         catch(OutOfMemoryError e)
         {
            FlurryUtil.OnError("Out of memory.", "LoadImage(int resId, boolean saveToCache, boolean isPurgable) " + ((null != m_context && null != m_context.getResources()) ? m_context.getResources().getResourceName(rid) :
               (null == m_context ? "null == m_context" :
                  ("null == m_context.getResources()"))) + ExceptionUtil.GetStackTraceString(e), TAG);

            System.gc();
         }
      }
      
      return b;
   }

   
   /**
    * Clears pending deliveries and cancels started pooled downloads under the lock, then recycles
    * every cached bitmap. Init must have run, because the lock object is created there.
    */
   public void Recycle()
   {
      synchronized (m_imageDownloadRequests)
      {
         // With the lists gone, a task that still completes finds nothing to deliver to.
         m_imageDownloadRequests.clear();
         Iterator<ImageDownloadTask> it = m_currentImageDownloadTasks.values().iterator();
         while (it.hasNext())
         {
            ImageDownloadTask task = it.next();
            if (null != task)
            {
               // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no delivery
               // or slot handling follows.
               task.cancel(true);
            }
         }
         m_currentImageDownloadTasks.clear();
      }
      
      if (null != m_bitmapCache)
      {
         Collection<Bitmap> bitmapColl = m_bitmapCache.values();
         Iterator<Bitmap> it = bitmapColl.iterator();
         while (it.hasNext())
         {
            Bitmap b = it.next();
            if (null != b)
            {
               // Any caller still holding one of these bitmaps now holds a recycled one.
               b.recycle();
            }
         }
         
         m_bitmapCache.clear();
         // Afterwards any cached load on this instance would find no cache; FreeInstance discards
         // the instance right after.
         m_bitmapCache = null;
      }
   }
   
   /**
    * Withdraws one container from a file's waiting list. The download itself is cancelled only
    * when no containers remain, the request was pooled and a task had started; the freed slot then
    * goes to the next queued request.
    */
   public void CancelLoadImage(String filename, BitmapContainer bitmapContainer, boolean loadWithPool)
   {
      synchronized (m_imageDownloadRequests)
      {
         // The suffix is added inside the lock so the key matches the one LoadImage registered.
         filename += IMAGE_FILE_EXT;
         ArrayList<BitmapContainer> requests = m_imageDownloadRequests.get(filename);
         if (null != requests)
         {
            // Removes one occurrence matched by equals, so a container registered twice stays
            // once.
            requests.remove(bitmapContainer);
            if (requests.isEmpty())
            {
               m_imageDownloadRequests.remove(filename);
               if (loadWithPool)
               {
                  // Only a started pooled download has an entry in the task map.
                  ImageDownloadTask task = m_currentImageDownloadTasks.remove(filename);
                  if (null != task)
                  {
                     task.cancel(true);
                     if (!m_pendingImageRequests.isEmpty())
                     {
                        ImageRequest request = m_pendingImageRequests.poll();
                        // Gives the freed slot to the oldest waiting request.
                        startDownloadTask(request.m_fileName, request.m_id);
                     }
                  }
               }
            }
         }
      }
   }
   
   public Drawable LoadDrawable(int drawableId)
   {
      // Needs Init, since m_context is null before it.
      return m_context.getResources().getDrawable(drawableId);
   }
   
   /**
    * Skips ring and wrist slots, empty and storage slots, and items with neither an HSL modifier
    * nor a colour overlay. For any other item, a background thread recolours five dialog animation
    * frames named by the image id and saves them under the item id.
    */
   public void SaveUserItemImages(UserItem userItem)
   {
      int slotId = userItem.getAllowedItemSlot().getItemSlot();
      
      if (slotId == ItemSlotEnum.LEFT_RING || slotId == ItemSlotEnum.LEFT_WRIST
            || slotId == ItemSlotEnum.RIGHT_RING || slotId == ItemSlotEnum.RIGHT_WRIST)
      {
         return;
      }
      
      if (slotId == ItemSlotEnum.EMPTY_SPOT || slotId == ItemSlotEnum.STORAGE || slotId == ItemSlotEnum.ONLINE_STORAGE)
      {
         return;
      }
      
      // -1 means absent. CreateModifiedBitmap treats only values above -1 as set.
      int colorMod = -1;
      long colorOverlay = -1;
      
      if (userItem.hasHslModifier())
      {
         colorMod = userItem.getHslModifier();
      }
      
      if (userItem.hasColorOverlay())
      {
         colorOverlay = userItem.getColorOverlay();
      }
      
      if (-1 == colorMod && -1 == colorOverlay)
      {
         return;
      }
      
      // Copied to finals so the anonymous Runnable can capture them.
      final int itemId = userItem.getItemId();
      final int imageId = userItem.getImageId();
      final int hslModifier = colorMod;
      final long colorOverlayData = colorOverlay;
      
      Thread thread = new Thread (new Runnable()
      {
         
         @Override
         public void run()
         {
            ResourceManager res = ResourceManager.GetInstance();
            String baseFileName = "_";

            for (int i = 0; i < 5; ++i)
            {
               // Source frames are "images/animations/dialog/items/" followed by the image id, "_"
               // and 0 to 4.
               String animFileName = "images/animations/dialog/items/" + imageId + baseFileName + i;

               // The existence test uses the image-id name, not the item-id name the frame is
               // saved under below.
               if (false == IsImageFileExists(animFileName))
               {
                  // An asset-only load, returning null if the frame is not among the assets.
                  Bitmap b = res.LoadImage(animFileName);
                  if (null != b)
                  {
                     // Recycles the loaded frame and returns the recoloured copy, or returns the
                     // frame itself after an out-of-memory error.
                     b = ResourceManager.CreateModifiedBitmap(b, colorOverlayData, hslModifier);
                     if (null != b)
                     {
                        // Store the animation frames
                        res.SaveBitmap(b, "images/animations/dialog/items/" + itemId + baseFileName + i);
                        // Recycled whether or not SaveBitmap wrote it, for example during the
                        // tutorial.
                        b.recycle();
                     }
                  }
               }
            }
         }
      });
      
      thread.start();
      
   }
   
   /**
    * Same recolouring as the other overload, but draws into the caller's re_b, which must be
    * mutable and at least as large as b. b is recycled on every path, and re_b is returned.
    */
   public static Bitmap CreateModifiedBitmap(Bitmap b, Bitmap re_b, long colorOverlay, int hslModData)
   {
      System.currentTimeMillis();
      boolean hue = false;
      
      System.currentTimeMillis();
      
      if (hslModData > -1)
      {
         // Digits 7 to 9 of the decimal value hold the hue plus 180. For example, 270000000 gives
         // 270 - 180 = 90 degrees, and a stored 180 means no shift. The lower six digits are not
         // read here.
         int hDelta = (hslModData / 1000 / 1000 % 1000) - 180;
         // False when the shift is 0; then nothing has been drawn into re_b yet.
         hue = adjustHue(re_b, b, hDelta);
         System.currentTimeMillis();
      }
      
      if (colorOverlay > -1)
      {
         // colorOverlay holds the ARGB channels as decimal triplets (AAARRRGGGBBB)
         int overlayB = (int) (colorOverlay % 1000);
         // For example, 255128064032 gives B 32, G 64, R 128 and alpha 255.
         colorOverlay /= 1000;
         int overlayG = (int) (colorOverlay % 1000);
         colorOverlay /= 1000;
         int overlayR = (int) (colorOverlay % 1000);
         int overlayColor = Color.argb((int) (colorOverlay / 1000 % 1000), 
               overlayR, overlayG, overlayB);
         
         // With SRC_ATOP each pixel keeps its own alpha and its colour is blended toward the
         // overlay colour by the overlay's alpha, so transparent areas stay transparent.
         PorterDuffColorFilter cf = new PorterDuffColorFilter(overlayColor, Mode.SRC_ATOP);
         Paint p = new Paint();
         p.setColorFilter(cf);
         Canvas canvas = new Canvas(re_b);

         if (hue)
         {
            // re_b already holds the hue-shifted image, so it is drawn onto itself through the
            // overlay filter.
            canvas.drawBitmap(re_b, 0, 0, p);
         }
         else
         {
            canvas.drawBitmap(b, 0, 0, p);
         }
      }
      else if (!hue)
      {
         // Neither modifier was applied, so a plain copy of b fills re_b.
         new Canvas(re_b).drawBitmap(b, 0, 0, null);
      }

      // Callers must not use b after this call.
      b.recycle();

      return re_b;
   }
   
   /**
    * Writes a logcat dump, the throwable's stack trace and a heap dump to the root of external
    * storage, then shows a toast. Files left from the previous dump are deleted first.
    */
   public static void DumpHeapAndLogs (Throwable t)
   {
      try
      {
         File lastLogFile = new File (Environment.getExternalStorageDirectory(), "last-logs.txt");
         if (null != lastLogFile && lastLogFile.exists())
         {
            lastLogFile.delete();
         }
         
         // exec starts logcat as a separate process and returns at once, so the log file may still
         // be written while the steps below run.
         Runtime.getRuntime().exec("logcat -d -v time -f " + Environment.getExternalStorageDirectory() + "/" + "last-logs.txt");
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      
      File tmpFile = new File (Environment.getExternalStorageDirectory(), "error.hprof");
      if (null != tmpFile && tmpFile.exists())
      {
         tmpFile.delete();
      }
      
      File stackTraceFile = new File (Environment.getExternalStorageDirectory(), "stack_trace.txt");
      if (null != stackTraceFile && stackTraceFile.exists())
      {
         stackTraceFile.delete();
      }
      
      String fileName = tmpFile.getAbsolutePath();
      
      // Collections are requested before dumping the heap.
      System.gc();
      System.gc();
      
      PrintStream ps = null;
      
      try
      {
         FileOutputStream output = new FileOutputStream(stackTraceFile);
         ps = new PrintStream (output);
         
         // The stack trace is written before the heap dump, so it exists even when dumpHprofData
         // throws.
         t.printStackTrace(ps);
         
         // Can throw IOException, which is caught below.
         Debug.dumpHprofData(fileName);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      finally
      {
         StreamUtils.closeStream(ps);
      }
      
      TQToast.Show("Heap Dump", R.raw.error);
   }
   
   /**
    * Creates a new ARGB_4444 bitmap the size of the input, applies the hue shift and then the
    * overlay to it, recycles the input and returns the new bitmap. If the allocation fails, the
    * input is returned unchanged and not recycled. ARGB_4444 keeps 4 bits per channel.
    */
   public static Bitmap CreateModifiedBitmap(Bitmap bitmap, long colorOverlay, int hslModData)
   {
      System.currentTimeMillis();
      
      Bitmap overlayedBitmap = null;
      
      try
      {
         overlayedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_4444);
      }
      catch (OutOfMemoryError e)
      {
         FlurryUtil.OnError("Out of memory.", "CreateModifiedBitmap " + ExceptionUtil.GetStackTraceString(e), TAG);

         System.gc();
         return bitmap;
      }
      
      System.currentTimeMillis();
      
      // Matching the density keeps the result drawn at the same size as the input.
      overlayedBitmap.setDensity(bitmap.getDensity());
      
      boolean hue = false;
      
      if (hslModData > -1)
      {
         // Same decimal unpacking as the other overload: 270000000 gives a 90-degree shift.
         int hDelta = (hslModData / 1000 / 1000 % 1000) - 180;
         System.currentTimeMillis();
         hue = adjustHue(overlayedBitmap, bitmap, hDelta);
         System.currentTimeMillis();
      }
      
      if (colorOverlay > -1)
      {
         // colorOverlay holds the ARGB channels as decimal triplets (AAARRRGGGBBB)
         int overlayB = (int) (colorOverlay % 1000);
         colorOverlay /= 1000;
         int overlayG = (int) (colorOverlay % 1000);
         colorOverlay /= 1000;
         int overlayR = (int) (colorOverlay % 1000);
         int overlayColor = Color.argb((int) (colorOverlay / 1000 % 1000), 
               overlayR, overlayG, overlayB);
         
         PorterDuffColorFilter cf = new PorterDuffColorFilter(overlayColor, Mode.SRC_ATOP);
         Paint p = new Paint();
         p.setColorFilter(cf);
         
         Canvas canvas = new Canvas(overlayedBitmap);

         if (hue)
         {
            // overlayedBitmap already holds the hue-shifted pixels, so the overlay is applied over
            // them in place.
            canvas.drawBitmap(overlayedBitmap, 0, 0, p);
         }
         else
         {
            canvas.drawBitmap(bitmap, 0, 0, p);
         }
      }
      else if (!hue)
      {
         // No modifier took effect, so the input is copied as is.
         new Canvas(overlayedBitmap).drawBitmap(bitmap, 0, 0, null);
      }

      // Recycled only after the copy succeeded; the out-of-memory path above returns the input
      // intact.
      bitmap.recycle();
      return overlayedBitmap;
   }
   
   /**
    * @param newBitmap result Bitmap where the manipulation should be stored
    * @param bitmap bitmap which gets manipulated
    * @param degrees amount of degree the hue needs to change
    */
   private static boolean adjustHue(Bitmap newBitmap, Bitmap bitmap, float degrees)
   {
      // Clamped to [-180, 180]. For example, 90 becomes π/2 radians.
      degrees = Math.min(180, Math.max(-180, degrees));
      
      float radian = degrees / 180 * (float) Math.PI;
      // A zero shift draws nothing and returns false, so callers must draw the source themselves.
      if (0 == radian)
      {
         return false;
      }
      
      ColorMatrix cm = new ColorMatrix();
      float cosVal = (float) Math.cos(radian);
      float sinVal = (float) Math.sin(radian);
      // Luminance weights of the standard luminance-preserving hue rotation matrix; the 0.143,
      // 0.140 and -0.283 terms below belong to the same formula.
      float lumR = 0.213f;
      float lumG = 0.715f;
      float lumB = 0.072f;
      // Rows give new R, G and B from the old channels. The alpha row and the offset column are
      // identity, so transparency is unchanged.
      float[] mat = new float[]{
            (lumR + (cosVal * (1 - lumR)) + (sinVal * (-lumR))), (lumG + (cosVal * (-lumG)) + (sinVal * (-lumG))), (lumB + (cosVal * (-lumB)) + (sinVal * (1 - lumB))), 0, 0, 
            (lumR + (cosVal * (-lumR)) + (sinVal * (0.143f))), (lumG + (cosVal * (1 - lumG)) + (sinVal * (0.140f))), (lumB + (cosVal * (-lumB)) + (sinVal * (-0.283f))), 0, 0, 
            (lumR + (cosVal * (-lumR)) + (sinVal * (-(1 - lumR)))), (lumG + (cosVal * (-lumG)) + (sinVal * (lumG))), (lumB + (cosVal * (1 - lumB)) + (sinVal * (lumB))), 0, 0, 
            0, 0, 0, 1, 0,
            0, 0, 0, 0, 1
      };
      
      System.currentTimeMillis();
      // Concatenating onto an identity matrix leaves cm equal to the rotation.
      cm.postConcat(new ColorMatrix(mat));
      System.currentTimeMillis();
      
      ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
      Paint p = new Paint();

      System.currentTimeMillis();
      p.setColorFilter(filter);
      System.currentTimeMillis();

      Canvas canvas = new Canvas(newBitmap);

      // Drawing through the filter writes the rotated colours into newBitmap, which must be
      // mutable.
      canvas.drawBitmap(bitmap, 0, 0, p);

      System.currentTimeMillis();
      
      return true;
   }
   
   /**
    * Callers must hold the m_imageDownloadRequests lock. All callers do, and the task map and the
    * pending queue are only touched under that lock.
    */
   private void startDownloadTask(String filename, int id)
   {
      // Each pooled start is reported with the current stack trace before the task is registered.
      FlurryUtil.OnError("Error.", "downloading file: " + filename + " " + ExceptionUtil.GetStackTraceString(new Throwable()), TAG);
      ImageDownloadTask task = new ImageDownloadTask(filename, id, true);
      // Registered before execute, so the slot is counted at once. onPostExecute or
      // CancelLoadImage removes it.
      m_currentImageDownloadTasks.put(filename, task);
      task.execute(new Void[] {});
   }
   
   /**
    * Runs on a background thread. It reads the whole response into memory, decodes it, and on
    * success writes the raw bytes unchanged to the same relative path on external storage, so the
    * next LoadImage finds the file on disk. It returns null on any failure.
    */
   private Bitmap downloadBitmap(String filename)
   {
      // filename already carries the suffix, so the URL is BASE_URL + "dir/name.png.tq".
      final String url = BASE_URL + filename;
      
      InputStream in = null;
      BufferedOutputStream out = null;
      Bitmap b = null;
      try
      {
         in = new BufferedInputStream(new URL(url).openStream(), 8 * 1024);
         
         final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
         out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
         // Copies the response into memory chunk by chunk until the end of the stream.
         copy(new FlushedInputStream(in), out);
         out.flush();
         
         // Keeping the bytes lets the decode and the file write use the same data.
         byte[] data = dataStream.toByteArray();
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         b = BitmapFactory.decodeStream(byteStream, null, m_options);
         if (null != b)
         {
            try
            {
               // Re-checks storage, which may have changed since Init; this updates the shared
               // flags from the background thread.
               checkExternalStorageStage();
               if (m_externalStorageAvailable && m_externalStorageWriteable)
               {
                  File file = new File(m_baseFilePath + filename);
                  String path = file.getParent();
                  File dir = new File(path);
                  
                  // A class-wide lock serialises folder creation among concurrent download tasks.
                  synchronized (ResourceManager.class)
                  {
                     if (!dir.exists())
                     {
                        dir.mkdirs();
                     }
                  }
                  
                  // Reached only after a successful decode, so a response that does not decode is
                  // never stored.
                  FileOutputStream fOut = new FileOutputStream(file);
                  try
                  {
                     fOut.write(data);
                     fOut.flush();
                  }
                  finally
                  {
                     fOut.close();
                  }
               }
            }
            catch (FileNotFoundException e)
            {
               FlurryUtil.OnError("Error.", "downloadBitmap(String fileName) " + filename + " " + ExceptionUtil.GetStackTraceString(e), TAG);
            }
            catch (IOException e)
            {
               FlurryUtil.OnError("Error.", "downloadBitmap(String fileName) " + filename + " " + ExceptionUtil.GetStackTraceString(e), TAG);
            }
         }
      }
      catch (MalformedURLException e)
      {
         FlurryUtil.OnError("Error.", "downloadBitmap(String fileName) " + filename + " " + ExceptionUtil.GetStackTraceString(e), TAG);
      }
      catch (IOException e)
      {
         FlurryUtil.OnError("Error.", "downloadBitmap(String fileName) " + filename + " " + ExceptionUtil.GetStackTraceString(e), TAG);
      }
      catch (OutOfMemoryError e)
      {
          // The report and collection request run on the background thread; the method then
          // returns null.
          FlurryUtil.OnError("Out of memory.", "downloadBitmap(String fileName) filname: " + filename + " " + ExceptionUtil.GetStackTraceString(e), TAG);

          System.gc();
      }
      finally
      {
         if (in != null)
         {
            try
            {
               in.close();
            }
            catch (IOException e)
            {
               
            }
         }
         
         if (out != null)
         {
            try
            {
               out.close();
            }
            catch (IOException e)
            {
               
            }
         }
      }
      
      return b;
   }
   
   private static void copy(InputStream in, OutputStream out) throws IOException
   {
       // Reads up to IO_BUFFER_SIZE bytes at a time and writes exactly the count read.
       byte[] b = new byte[IO_BUFFER_SIZE];
       int read;
       while ((read = in.read(b)) != -1)
       {
           out.write(b, 0, read);
       }
   }
   
   /**
    * Sets both flags from the storage state: mounted means readable and writable, read-only
    * mounted means readable only, and any other state means neither.
    */
   private void checkExternalStorageStage()
   {
      String state = Environment.getExternalStorageState();
      
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
          // We can read and write the media
          m_externalStorageWriteable = true;
          m_externalStorageAvailable = true;
      } 
      else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
      {
          // We can only read the media
          m_externalStorageAvailable = true;
          m_externalStorageWriteable = false;
      } 
      else 
      {
          // Something else is wrong. It may be one of many other states, but all we need
          //  to know is we can neither read nor write
          m_externalStorageWriteable = false;
          m_externalStorageAvailable = false;
      }
   }
   
   /**
    * Downloads one file off the UI thread, then in onPostExecute hands the result to every
    * container that was waiting for that file. Pooled tasks also release their slot there.
    */
   private class ImageDownloadTask extends AsyncTask <Void, Void, Bitmap>
   {
      private String m_fileName;
      private int    m_id;
      /**
       * Decides whether onPostExecute releases a pool slot and starts the next queued request.
       */
      private boolean m_loadWithPool;
            
      public ImageDownloadTask(String fileName, int id, boolean loadWithPool)
      {
         this.m_fileName = fileName;
         this.m_id = id;
         this.m_loadWithPool = loadWithPool;
      }
      
      @Override
      protected Bitmap doInBackground(Void... v)
      {
         return downloadBitmap(m_fileName);
      }
      
      @Override
      protected void onPostExecute(Bitmap result)
      {
         synchronized (m_imageDownloadRequests)
         {
            // Removing the entry means a later LoadImage for the same file starts fresh, normally
            // finding the stored copy on disk.
            ArrayList<BitmapContainer> requests = m_imageDownloadRequests.remove(m_fileName);
            if (null != requests)
            {
               int numRequests = requests.size();
               if (numRequests > 0)
               {
                  for (int i = 0; i < numRequests; ++i)
                  {
                     if (null != result)
                     {
                        // Each container gets its own mutable ARGB_4444 copy, so one container
                        // recycling its bitmap does not affect the others.
                        Bitmap b = result.copy(Config.ARGB_4444, true);
                        // Every container receives this task's id, which is the id of the request
                        // that started the download, not necessarily the one it passed.
                        requests.get(i).SetBitmap(b, m_id);
                     }
                     else
                     {
                        // A failed download is delivered as null, so waiters learn it ended.
                        requests.get(i).SetBitmap(result, m_id);
                     }
                  }
               }
               
               requests.clear();
            }
            
            // Non-pooled tasks never entered the task map, so there is no slot to release.
            if (m_loadWithPool)
            {
               m_currentImageDownloadTasks.remove(m_fileName);
               
               if (!m_pendingImageRequests.isEmpty())
               {
                  // The freed slot goes to the oldest waiting request.
                  ImageRequest request = m_pendingImageRequests.poll();
                  startDownloadTask(request.m_fileName, request.m_id);
               }
            }
         }
      }
   }
   
   /**
    * A pooled request waiting for a slot. m_fileName already includes the suffix.
    */
   private class ImageRequest
   {
      public final int     m_id;
      public final String  m_fileName;
      
      public ImageRequest (int id, String fileName)
      {
         this.m_id = id;
         this.m_fileName = fileName;
      }
   }
   
   /**
    * An input stream whose skip keeps calling the wrapped stream's skip until n bytes are skipped
    * or a call skips nothing.
    */
   private static class FlushedInputStream extends FilterInputStream 
   {

       public FlushedInputStream(InputStream inputStream) 
       {
           super(inputStream);
       }

       @Override
       public long skip(long n) throws IOException 
       {
           long totalBytesSkipped = 0L;
           while (totalBytesSkipped < n)
           {
               long bytesSkipped = in.skip(n - totalBytesSkipped);
               // A zero return stops the loop so it cannot spin forever at the end of the stream.
               if (bytesSkipped == 0L) 
               {
                   break;
               }
               totalBytesSkipped += bytesSkipped;
           }
           return totalBytesSkipped;
       }
   }
   
   /**
    * LinkedHashMap in access order: get moves an entry to the end, so the head is the least
    * recently used. With capacity 50, storing a 51st key removes that head entry.
    */
   private class BitmapCache extends LinkedHashMap<String, Bitmap>
   {
      private final int m_capacity;
      
      public BitmapCache (int capacity)
      {
         // Access-order mode is turned on by the third constructor argument.
         super (capacity+1, 1.1f, true);
         m_capacity = capacity;
      }
      
      @Override
      protected boolean removeEldestEntry (Map.Entry<String, Bitmap> eldest)
      {
         // The evicted bitmap is only dropped from the map, not recycled.
         if (size() > m_capacity)
         {
            return true;
         }
         else
         {
            return false;
         }
      }
      
   }
}
