/*
 * Shows images in ImageViews from a memory LRU cache, a disk cache, the network or a local file
 * path, caching what it downloads or decodes. One instance is made on the UI thread; displayImage
 * serves a memory hit at once and otherwise pushes an ImageRef onto a stack. sendRequest hands one
 * ref at a time to a background "image_loader" thread, which decodes, downsamples, caches and
 * replies with the bitmap to a handler on the UI thread. That handler applies the bitmap only if
 * the view's tag still equals the URL, then marks the loader idle and sends the next ref, so the
 * tag records which URL each view is waiting for.
 */
package com.selrilin.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageManager {
	private static final MyLogger logger = MyLogger.getLogger(ImageManager.class.getSimpleName());
	/**
	 * Keyed by URL or local path and sized in bytes by sizeOf below.
	 */
	public LruCache<String, Bitmap> mMemoryCache;
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 20;
	public DiskLruCache mDiskCache;
	/**
	 * Singleton; cleanCache sets it to null so that the next from call builds a fresh instance.
	 */
	public static ImageManager imageManager = null;

	private String filePath = null;
	/**
	 * Set by the loader thread when it has just decoded a bitmap and cleared by the UI handler
	 * after one display; it selects the fade-in in setImageBitmap.
	 */
	private boolean isFromNet = true;
	private File cacheDir;
	private static final String DISK_CACHE_SUBDIR = "thumbnails";
	
	public static ImageManager from(Context context) {
        // The UI thread is required because mImageManagerHandler binds to the looper of the
        // constructing thread, and replies must be handled there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Cannot instantiate outside UI thread.");
        }
		
		if(imageManager==null){
			imageManager = new ImageManager(context);
		}
		return imageManager;
	}
	
	private ImageManager(Context context){
		ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        // The cache takes one eighth of the memory class, capped at 32 MB: a 64 MB class gives
        // 32/8 = 4 MB, a 24 MB class gives 3 MB.
        if (memoryClass > 32) {
            memoryClass = 32;
        }
        final int memCacheSize = 1024 * 1024
                * memoryClass / 8;
        mMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {
        	@Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts each bitmap by its pixel bytes, so the limit above is in bytes, not
                // entries.
                return value.getRowBytes() * value.getHeight();
            }      
        };
        
        Context appContext = context.getApplicationContext();
        filePath = appContext.getCacheDir().toString();
        
        cacheDir = DiskLruCache.getDiskCacheDir(context, DISK_CACHE_SUBDIR);

        mDiskCache = DiskLruCache.openCache(context, cacheDir, DISK_CACHE_SIZE);  
	}
	
	public void cleanCache(){
		if(mMemoryCache!=null){
			// A max size of -1 evicts every entry.
			mMemoryCache.trimToSize(-1);
		}
		
		if(mDiskCache!=null){
			mDiskCache.clearCache();
		}
		
		// The loader thread quits after the request it is on; a later request on this manager
		// starts a new one.
		if (mImageLoaderHandler != null) {
			mImageLoaderHandler.sendEmptyMessage(MSG_STOP);
			mImageLoaderHandler = null;
		}
		imageManager = null;
	}
	
    public Bitmap getCacheImage(String url){
		Bitmap b = mMemoryCache.get(url);
		if(b==null){
			//如果内存中没有，则看磁盘中是否有对应的bitmap，有则把磁盘结果返回
			b = mDiskCache.get(url);
		}
		return b;
	}

	public void displayImage(ImageView imageView, String url, int defaultResid) {
		displayImage(imageView, url, defaultResid, false);
	}

	/**
	 * @param imageView
	 * @param url
	 * @param defaultResid default resId for imageView
	 * @param isCircle if set to true, image will strip to a oval pic.
	 */
	public void displayImage(ImageView imageView, String url,
			int defaultResid, boolean isCircle) {
		if (imageView == null) {
			return;
		}

		if (url == null || "".equals(url)) {
			// we need to clean tag, for the view is very possibly in adapter
			// we have to prevent two image set to the same imageView.
			imageView.setTag("");
			url = "";
		}

		// A view already tagged with this URL is loading or showing it, so the call returns
		// without resetting its image.
		if (imageView.getTag() != null && !"".equals(url)
				&& imageView.getTag().toString().equals(url)) {
			// has set before.
			return;
		}

		// display default
		if (defaultResid >= 0) {
			// A negative id means no placeholder.
			imageView.setImageResource(defaultResid);
		}

		if (url == null || url.equals("")) {
			return;
		}

		// The tag is set before the lookup so the reply handler can later tell whether this view
		// still wants this URL.
		imageView.setTag(url);
		Bitmap bitmap = mMemoryCache.get(url);
		if (bitmap != null) {
			// can display from memory
			setImageBitmap(imageView, bitmap, false, isCircle);
			return;
		}
		
		String filePath = urlToFilePath(url);
		// urlToFilePath returns null for a URL with no '.', and such a URL is never loaded.
		if(filePath==null){
			return;
		}
		
		queueImage(new ImageRef(imageView, url, filePath, defaultResid, isCircle));
	}
	
	
	/**
	 * 读取图片属性：旋转的角度
	 * 
	 * @param path
	 *            图片绝对路径
	 * @return degree旋转的角度
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three rotation values map to degrees; any other orientation, including
			// mirrored ones, and any read error give 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 旋转图片
	 * 
	 * @param angle
	 * @param bitmap
	 * @return Bitmap
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		// 旋转图片 动作
		Matrix matrix = new Matrix();
		// The rotated bitmap is a new bitmap made with filtering on; for 90 or 270 its width and
		// height swap.
		matrix.postRotate(angle);

		// 创建新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizedBitmap;
	}

	
	/**
	 * 
	 * @param imageView
	 * @param url
	 * @param defaultResid
	 */
	public void displayImage(ImageView imageView, String url, int defaultResid, int w, int h) {
		// Unlike the other overloads, this one shows the placeholder as a background only when
		// none is set, clears the drawable, does not skip a URL already on the tag, and asks for a
		// w by h thumbnail.
		if (imageView == null) {
			return;
		}
		
		// display default
		if (defaultResid >= 0) {
			if(imageView.getBackground()==null){
				imageView.setBackgroundResource(defaultResid);
			}
			imageView.setImageDrawable(null);
		}
		
		if (url == null || url.equals("")) {
			return;
		}

		imageView.setTag(url);
		Bitmap bitmap = mMemoryCache.get(url);
		if (bitmap != null) {
			// can display from memory
			setImageBitmap(imageView, bitmap, false, false);
			return;
		}
		
		String filePath = urlToFilePath(url);
		if(filePath==null){
			return;
		}
		
		queueImage(new ImageRef(imageView, url, filePath, defaultResid, w, h));
	}

	public void queueImage(ImageRef imageRef) {

		// Drops any pending request for the same view, so only its newest URL is loaded.
		for (Iterator<ImageRef> iterator = mImageQueue.iterator(); iterator
				.hasNext();) {
			ImageRef cellImageRef = iterator.next();
			if (cellImageRef.imageView == imageRef.imageView) {
				iterator.remove();
			}
		}

		// Stack push, so the newest request is served first.
		mImageQueue.push(imageRef);

		sendRequest();
	}

	private void sendRequest() {
		if (mImageLoaderHandler == null) {
			// The loader thread starts on first use and again after cleanCache has dropped the old
			// one.
			HandlerThread thread = new HandlerThread("image_loader");
			thread.start();
			mImageLoaderHandler = new ImageLoaderHandler(thread.getLooper());
		}

		// Only one request is in flight; the reply handler sets mImageLoaderIdle back to true and
		// calls this again.
		if (mImageLoaderIdle) {

			if (mImageQueue.size() > 0) {
				ImageRef imageRef = mImageQueue.pop();
				Message message = mImageLoaderHandler.obtainMessage(
						MSG_REQUEST, imageRef);
				mImageLoaderHandler.sendMessage(message);
				mImageLoaderIdle = false;
				// The reply carries only the bitmap, so this queue matches it to its ref; with one
				// request in flight, the head of the queue is the ref being answered.
				mRequestQueue.add(imageRef);
			}
		}
	}

	/**
	 * Only the connect step has a timeout (20 s). Failures are printed, not thrown, and des is
	 * deleted, so callers must check that the file exists.
	 */
	public static void saveToFile(String destUrl, File des) {
		  
		  FileOutputStream fos = null;
		  InputStream is = null;
		  HttpURLConnection httpUrl = null;
		  URL url = null;
		  
		  byte[] buf = new byte[8192];
		  int size = 0;
		  boolean failed = false;
		  
		  try {
			  url = new URL(destUrl);
			  httpUrl = (HttpURLConnection) url.openConnection();
		   	  
		    // 建立链接
			  httpUrl.setConnectTimeout(20000);
			  httpUrl.setRequestMethod("GET");
		    
		      // 获取图片数据到流中
		      is = httpUrl.getInputStream();
		      
		      // 保存到文件
		      fos = new FileOutputStream(des);
		      
		      // Copies 8 KB at a time until end of stream.
		      while ((size = is.read(buf,0,buf.length)) != -1) {
		    	  fos.write(buf, 0, size);
		      }
		    
		  } catch (Exception e) {
			  e.printStackTrace();
			  failed = true;
		  }finally{
		      try {
				if(is!=null){
					  is.close();  
				  }
			} catch (IOException e) {
				e.printStackTrace();
			}
		      
		      try {
		    	  if(fos!=null){
					  fos.close();
				  }
			} catch (IOException e) {
				e.printStackTrace();
			}
		      
			  is = null;
		      fos = null;
		  }
		  if (failed) {
			  des.delete();
		  }
		}
	
	
	/**
	 * 目前只用于缓存和压缩图片
	 * @param url
	 * @param w
	 * @param h
	 */
	public void cacheImage(String url, int w, int h){
		Bitmap bitmap = mDiskCache.get(url);
		if(bitmap!=null){
			return;
		}
		
		// Any exception, including a failed download or decode, is swallowed and leaves nothing
		// new cached.
		try {
			byte[] data = loadByteArrayFromNetwork(url);
			if(data!=null){
			
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = 1;
				
				// Bounds-only pass: fills outWidth and outHeight without allocating pixels.
				opt.inJustDecodeBounds = true; 
				BitmapFactory.decodeByteArray(data, 0, data.length, opt);
				int sizeTemp = opt.outHeight * opt.outWidth * 4;
				// Estimates the size at 4 bytes per pixel and above 1,200,000 decodes at half
				// width and height: 800x600 gives 1,920,000 and decodes as 400x300, while 500x500
				// gives 1,000,000 and is kept.
				if(sizeTemp > 1200000){
					opt.inSampleSize = 2;
				}
				
				opt.inJustDecodeBounds = false; 
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
				if (w > 0 && h > 0) {
					// OPTIONS_RECYCLE_INPUT recycles the full decoded bitmap, keeping only the
					// thumbnail.
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, w, h,
							ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				}

				if (bitmap != null && url != null) {
					mDiskCache.put(url, bitmap);
					mMemoryCache.put(url, bitmap);
				}
			}
		} catch (Exception e) {
			
		}		
	}
	
	/**
	 * 
	 * @param url
	 * @param bitmap
	 */
	public void cacheImage(String url, Bitmap bitmap) {
		
		if(url==null){
			return;
		}
		
		Bitmap bmp = mMemoryCache.get(url);
		if (bmp == null) {
			bmp = mDiskCache.get(url);
		}

		
		// Puts the given bitmap in both caches, replacing entries for the same URL.
		if (bitmap != null) {
			mDiskCache.put(url, bitmap);
			mMemoryCache.put(url, bitmap);
		}
	}
	
	/**
	 * 
	 * @param imageView
	 * @param bitmap
	 * @param isFromNet whether the image is download from network or loaded from cache.
	 */
	private void setImageBitmap(ImageView imageView, Bitmap bitmap, boolean isFromNet, boolean isCircle){
		if(isCircle){
			bitmap = ImageUtil.toOvalBitmap(bitmap);
		}
		if(isFromNet){
			// Cross-fades from a transparent layer to the bitmap over 300 ms; otherwise the bitmap
			// is set directly.
			TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{
				new ColorDrawable(android.R.color.transparent),
				new BitmapDrawable(bitmap)
			});
			drawable.setCrossFadeEnabled(true);
			imageView.setImageDrawable(drawable);
			
			drawable.startTransition(300);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private byte[] loadByteArrayFromNetwork(String url) {

		DefaultHttpClient http_client = null;
		byte data_byte[] = null;
		// A new client is made and shut down on each call, and any exception yields null.
		HttpGet get = new HttpGet(url);
		try {
			http_client = new DefaultHttpClient();
			HttpResponse response = http_client.execute(get);
			HttpEntity entity = response.getEntity();
			data_byte = EntityUtils.toByteArray(entity);
		} catch (Exception exception) {
			data_byte = null;
		} finally {
			if (http_client != null)
				http_client.getConnectionManager().shutdown();
		}
		return data_byte;
	}

	public String urlToFilePath(String url) {

		int slash = url.lastIndexOf('.');

		if (slash == -1)
			return null;

		// Falls back to CMChatGlobalStorage.MTC_DATA_PATH only when the app cache dir is unset.
		StringBuilder path = new StringBuilder(
				filePath != null ? filePath
						: CMChatGlobalStorage.MTC_DATA_PATH);
		// now build the path
		path.append('/');
		path.append(MD5.Md5(url));
		path.append(url.substring(slash));

		return path.toString();
	}

	/**
	 * Drops only pending requests, clearing their views' tags so that they can be asked for again.
	 * A request already on the loader thread still completes and is delivered.
	 */
	public void stop() {
		for (ImageRef imageRef : mImageQueue) {
			if (imageRef.url.equals(imageRef.imageView.getTag())) {
				imageRef.imageView.setTag("");
			}
		}
		mImageQueue.clear();
	}

	// 请求状态
	private boolean mImageLoaderIdle = true;

	// 加载图片数据
	private Stack<ImageRef> mImageQueue = new Stack<ImageRef>();

	/**
	 * Refs sent to the loader, in send order.
	 */
	private Queue<ImageRef> mRequestQueue = new LinkedList<ImageRef>();

	/**
	 * Bound to the UI looper because from forces construction there; every loader reply is handled
	 * here.
	 */
	private Handler mImageManagerHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case MSG_REPLY:

					// Removed before any check so the queue stays in step with replies even when a
					// result is dropped.
					ImageRef imageRef = mRequestQueue.remove();
					if((imageRef!=null && imageRef.imageView!=null && imageRef.imageView.getTag()!=null && imageRef.url!=null)){
						Bitmap bitmap = null;
						
						if(msg.obj instanceof Bitmap){
							bitmap = (Bitmap)msg.obj;
						}else{
							// A failed load clears the tag, so the same URL can be asked for again.
							if (imageRef.url.equals(imageRef.imageView.getTag())) {
								imageRef.imageView.setTag("");
							}
							break;
						}

						// A view reused for another URL in the meantime has a different tag, so
						// the stale bitmap is not shown.
						if (bitmap != null && imageRef.url.equals(imageRef.imageView.getTag())) {
							setImageBitmap(imageRef.imageView, bitmap, isFromNet, imageRef.isCircle);
							// The fade flag is used up by this one display.
							isFromNet = false;
						}
					}
					break;
				default:
					break;
				}
			}

			// Idle
			mImageLoaderIdle = true;
			// Send request
			if (mImageLoaderHandler != null) {
				// Every message, including a dropped or failed reply, reaches the idle reset
				// above, so the stack keeps draining; after cleanCache the handler field is null
				// and the chain stops.
				sendRequest();
			}
		}
	};

	class ImageLoaderHandler extends Handler {
		public ImageLoaderHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			if(msg == null){
				return;
			}
			
			switch (msg.what) {
			// Runs on the image_loader thread.
			case MSG_REQUEST:
				Bitmap bitmap = null;
				if (msg.obj != null && msg.obj instanceof ImageRef) {

					ImageRef imageRef = (ImageRef) msg.obj;
					String urlOrPath = imageRef.url;
					if(TextUtils.isEmpty(urlOrPath)){
						break;
					}
					
					// A URL not starting with "http", in any letter case, is decoded as a local
					// file path.
					if(!urlOrPath.toLowerCase().startsWith("http")){
						Bitmap originalBM = null;
						
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inSampleSize = 1;
						
						opt.inJustDecodeBounds = true; 
						BitmapFactory.decodeFile(urlOrPath, opt);
						// Sample size is the 4-byte-per-pixel estimate divided by 2,000,000: a
						// 4000x3000 photo gives 48,000,000/2,000,000 = 24, which the decoder
						// rounds down to 16, and any image under 500,000 pixels gives 0, treated
						// as 1.
						opt.inSampleSize = opt.outHeight * opt.outWidth * 4 / 2000000;
						
						opt.inJustDecodeBounds = false; 
						originalBM = BitmapFactory.decodeFile(urlOrPath, opt);
						int oriententation = readPictureDegree(urlOrPath);
						if(oriententation!=0){
							originalBM = rotaingImageView(oriententation, originalBM);
						}
						if (imageRef.width != 0 && imageRef.height != 0) {
							bitmap = ThumbnailUtils.extractThumbnail(originalBM, imageRef.width, imageRef.height,
									ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							isFromNet = true;
						} else{
							bitmap = originalBM;
						}
						
						originalBM = null;
						
					}else{
						//有在磁盘缓存中的直接返回
						bitmap = mDiskCache.get(urlOrPath); 
					}

					// A local decode or a disk-cache hit is copied into the memory cache only if
					// that key is absent; on a miss the URL is downloaded into the thumbnails dir
					// and its file path is registered in the disk cache before decoding.
					if (bitmap != null) {
						// put this bitmap to cache
						if (mMemoryCache.get(urlOrPath) == null) {
							mMemoryCache.put(urlOrPath, bitmap);
						}

					} else {

						try {
							String filePath = DiskLruCache.createFilePath(cacheDir, urlOrPath);
							
							File f = new File(filePath);
							saveToFile(urlOrPath, f);
							
							if (f != null && f.exists()) {
								mDiskCache.put(urlOrPath, filePath);
								BitmapFactory.Options opt = new BitmapFactory.Options();
								
								opt.inSampleSize = 1;
								opt.inJustDecodeBounds = true; 
								BitmapFactory.decodeFile(filePath, opt);
								int sizeTemp = opt.outHeight * opt.outWidth * 4;
								if(sizeTemp > 1200000){
									opt.inSampleSize = 2;
								}
								
								opt.inJustDecodeBounds = false; 
								bitmap = BitmapFactory.decodeFile(filePath, opt);
								if (imageRef.width != 0 && imageRef.height != 0) {
									bitmap = ThumbnailUtils.extractThumbnail(bitmap, imageRef.width, imageRef.height,
											ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								} 
								
								if (bitmap != null && imageRef.url != null) {
									mMemoryCache.put(imageRef.url, bitmap);
									isFromNet = true;
								}
								opt = null;
								filePath = null;
							}
						} catch (OutOfMemoryError e) {
							// Out-of-memory while decoding or thumbnailing is caught so the loader
							// thread keeps running; a reply is still sent.
							e.printStackTrace();
						}
					}
				}

				if (mImageManagerHandler != null) {
					// A null bitmap here tells the UI handler that the load failed.
					Message msgReply = mImageManagerHandler.obtainMessage(MSG_REPLY, bitmap);
					mImageManagerHandler.sendMessage(msgReply);
				}
				bitmap = null;
				break;
			case MSG_STOP:
				// Messages run in order, so a request queued ahead of MSG_STOP finishes first.
				Looper.myLooper().quit();
				break;
			}
		}
	}

	private static final int MSG_REQUEST = 1;
	private static final int MSG_REPLY = 2;
	private static final int MSG_STOP = 3;

	class ImageRef {
		ImageView imageView;
		String url;
		String filePath;
		int resId;
		/**
		 * Zero width or height means no thumbnail, and the image keeps its decoded size.
		 */
		int width = 0;
		int height = 0;
		boolean isCircle = false;

		ImageRef(ImageView imageView, String url, String filePath, int resId, boolean isCircle) {
			this.imageView = imageView;
			this.url = url;
			this.filePath = filePath;
			this.resId = resId;
			this.isCircle = isCircle;
		}

		ImageRef(ImageView imageView, String url, String filePath, int resId) {
			this.imageView = imageView;
			this.url = url;
			this.filePath = filePath;
			this.resId = resId;
		}

		ImageRef(ImageView imageView, String url, String filePath, int resId,
				int width, int height) {
			this.imageView = imageView;
			this.url = url;
			this.filePath = filePath;
			this.resId = resId;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Null until the first sendRequest and again after cleanCache.
	 */
	private Handler mImageLoaderHandler;

}
