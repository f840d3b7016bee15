/*
 * Reads file listings from the platform media store into lists of CallRecord2 and summarises them.
 * Each query method picks the external or internal volume URI, builds a projection and a title
 * sort order from getCollationSuffix, walks the cursor into new records, and returns what it
 * collected, an empty list when the context is null. Columns land in CallRecord2 fields by
 * position: the row id in callId, the title in name, the file path in date, the MIME type in
 * photoUri and the byte size in duration. countByExtension and totalSize then group or sum those
 * lists, relying on that field mapping.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class MediaStoreQueries {

	/**
	 * Returns a clause padded with spaces on both sides so it can sit between the column name and
	 * "ASC"; the audio order, for example, becomes the title column, then " COLLATE LOCALIZED ",
	 * then " ASC".
	 */
	public static String getCollationSuffix(){
		if(AppUtils.skipCollateLocalized()){
			return " ";
		}
		return " COLLATE LOCALIZED ";		
	}
	
	/**
	 * Returns the text after the last dot, or an empty string when there is no dot or the only dot
	 * is the first character, so "song.MP3" gives "MP3", "a.tar.gz" gives "gz" and ".nomedia"
	 * gives ""; a null argument is caught and also yields "".
	 */
	public static String getFileExtension(String fileFullPath){ 
        String extension = ""; 
        try { 
        	int i = fileFullPath.lastIndexOf('.'); 
	        if (i > 0) { 
	        	extension = fileFullPath.substring(i+1); 
	        } 
        } catch (Exception e) { 
        	e.printStackTrace();
        } 
        
        return extension;  
    }
	
	/**
	 * Groups files by lower-cased extension; in each TimeRange, endTime is used as the file count
	 * and startTime as the summed size in bytes read from disk through File.length. For example,
	 * a.mp3 of 100 bytes and b.MP3 of 50 bytes give an "mp3" entry with endTime 2 and startTime
	 * 150.
	 */
	public static Hashtable<String, TimeRange> countByExtension(ArrayList<CallRecord2> files){
		Hashtable<String, TimeRange> table = new Hashtable<>();
		// The "others" bucket is seeded at zero so it is present in the result even when every
		// file has an extension.
		TimeRange others = new TimeRange();
		others.endTime = 0;
		others.startTime = 0;
		table.put("others", others);
		
		for(int i = 0; i != files.size(); i++){
			CallRecord2 record = files.get(i);
			
			// date holds the file path from the DATA column, as filled by the query methods.
			String filePath = record.date;
			File fileObj = new File(filePath);
			
			// Only the last path segment is passed, so a dot in a folder name cannot be taken as
			// the extension.
			String extension = getFileExtension(fileObj.getName());
			
			// Names with no usable extension, such as "README" or "file.", are counted under
			// "others".
			if(extension == null || extension.equals("")){
				extension = "others";
			}
			// Trimming and lower-casing with a fixed locale make "JPG" and "jpg" share one key
			// whatever the device language.
			extension = extension.trim();
			extension = extension.toLowerCase(Locale.US);
			
			if(table.containsKey(extension)){
				TimeRange tr = table.get(extension);
				tr.endTime++;
				
				// File.length returns 0 for a path that no longer exists, so such files add to the
				// count but not to the size.
				tr.startTime += fileObj.length();
				
				table.put(extension, tr);
			}else{
				TimeRange tr = new TimeRange();
				tr.endTime = 1;
				tr.startTime = fileObj.length();
				
				table.put(extension, tr);
			}			
		}
		
		return table;
	}

	/**
	 * Sums the duration field, which the query methods fill from the SIZE column, so the result is
	 * a byte total; an empty list gives 0.
	 */
	public static long totalSize(ArrayList<CallRecord2> files){
        long totalSizeAll = 0;
        for(int i =0 ; i != files.size(); i++){
            CallRecord2 record = files.get(i);
            totalSizeAll += record.duration;
        }

        return totalSizeAll;
    }
	
	/**
	 * Lists audio entries ordered by title; besides the shared mapping it stores the artist in
	 * number and the DURATION column in subscriptionId.
	 */
	public static ArrayList<CallRecord2> queryAudio(Context context, boolean isInternalStorage){
        ArrayList<CallRecord2> files = new ArrayList<>();
		
		if(context != null){
			String[] columns = new String[] {
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.MIME_TYPE,
					MediaStore.Audio.Media.SIZE,
					MediaStore.Audio.Media.DURATION
			};
			String orderBy = MediaStore.Audio.Media.TITLE + getCollationSuffix() + " ASC";

			Cursor c = null;
	        try{
	        	Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	        	
	        	if(isInternalStorage){
	        		uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
	        	}
	        	       	
	        	// An empty selection with null arguments applies no filter, so every row of the
	        	// chosen volume is returned.
	        	c = context.getContentResolver().query(uri, columns, "", null, orderBy);
                
	            if ( c!=null ) {
	            	// On an empty cursor moveToFirst fails and isAfterLast is already true, so the
	            	// loop is skipped and the list stays empty.
	            	c.moveToFirst();
	            	
	            	while (!c.isAfterLast())  {
	            		CallRecord2 record = new CallRecord2();
	            		// Indexes follow the order of the columns array; reordering one without
	            		// the other shifts values into the wrong fields.
	            		record.callId = c.getLong(0);
	            		record.name = c.getString(1);
	            		record.number = c.getString(2);
	            		record.date = c.getString(3);
	            		record.photoUri = c.getString(4);
	            		record.duration = c.getLong(5);
						record.subscriptionId = c.getLong(6);
	            		files.add(record);
	            		c.moveToNext();
	            	}
	            }                    
	        } catch(Exception e){
	            e.printStackTrace();
	        }finally {
				// Closing in finally releases the cursor whether the loop ends normally or by an
				// exception.
				if (c != null) {
	            	c.close();
		        }
	        }
		}
		return files;
	}

	/**
	 * Runs the same query and field mapping as queryAudio, step for step.
	 */
	public static ArrayList<CallRecord2> queryAudioAlt(Context context, boolean isInternalStorage){
		ArrayList<CallRecord2> files = new ArrayList<>();

		if(context != null){
			String[] columns = new String[] {
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.MIME_TYPE,
					MediaStore.Audio.Media.SIZE,
					MediaStore.Audio.Media.DURATION
			};
			String orderBy = MediaStore.Audio.Media.TITLE + getCollationSuffix() + " ASC";

			Cursor c = null;
			try{
				Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

				if(isInternalStorage){
					uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
				}

				c = context.getContentResolver().query(uri, columns, "", null, orderBy);

				if ( c!=null ) {
					c.moveToFirst();

					while (!c.isAfterLast())  {
						CallRecord2 record = new CallRecord2();
						record.callId = c.getLong(0);
						record.name = c.getString(1);
						record.number = c.getString(2);
						record.date = c.getString(3);
						record.photoUri = c.getString(4);
						record.duration = c.getLong(5);
						record.subscriptionId = c.getLong(6);
						files.add(record);
						c.moveToNext();
					}
				}
			} catch(Exception e){
				e.printStackTrace();
			}finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return files;
	}
	
	/**
	 * Lists files of the chosen volume whose path ends in a dot plus ext, ordered by title; number
	 * and subscriptionId are not set.
	 */
	public static ArrayList<CallRecord2> queryFilesByExtension(Context context, boolean isInternalStorage, String ext){
        ArrayList<CallRecord2> files = new ArrayList<>();
		if(context != null){
			// ext is lower-cased before the try block, so it must be non-null; "PDF" becomes the
			// pattern "%.pdf", where % matches any leading path.
			String[] selectionArgs = {"%." + ext.toLowerCase(Locale.US)};			
			String selection = MediaStore.Files.FileColumns.DATA + " LIKE ? ";
			
			String[] columns = new String[] {
					MediaStore.Files.FileColumns._ID,
					MediaStore.Files.FileColumns.TITLE,
					MediaStore.Files.FileColumns.DATA,
					MediaStore.Files.FileColumns.MIME_TYPE, 
					MediaStore.Files.FileColumns.SIZE
			};		
			String orderBy = MediaStore.Files.FileColumns.TITLE + getCollationSuffix() + " ASC";
			
			Cursor c = null;
	        try{	        	
	        	Uri uri = MediaStore.Files.getContentUri("external");
	        	
	        	if(isInternalStorage){
	        		uri = MediaStore.Files.getContentUri("internal");
	        	}			         	        
	        
	        	// The single ? in the selection is bound to the one pattern in selectionArgs.
	        	c = context.getContentResolver().query(uri, columns, selection, selectionArgs, orderBy);	        	
		        if ( c!=null ) {
		            c.moveToFirst();
		        
		            while (!c.isAfterLast())  {
		            	CallRecord2 record = new CallRecord2();
		        		record.callId = c.getLong(0);
		        		record.name = c.getString(1);
		        		record.date = c.getString(2);
		        		record.photoUri = c.getString(3);
		        		record.duration = c.getLong(4);        		 
		        		files.add(record);
		                c.moveToNext();
		            }
		        }                
	        } catch(Exception e){
	        	e.printStackTrace();
	        }finally {
				if (c != null) {
	            	c.close();
		        }
	        }
		}
		return files;
	}


	
	/**
	 * Lists image entries ordered by title with the five-column mapping, leaving number and
	 * subscriptionId unset.
	 */
	public static ArrayList<CallRecord2> queryImages(Context context, boolean isInternalStorage){
        ArrayList<CallRecord2> files = new ArrayList<>();
		if(context != null){					
			
			String[] columns = new String[] {
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.TITLE,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.MIME_TYPE, 
					MediaStore.Images.Media.SIZE
			};		
			String orderBy = MediaStore.Images.Media.TITLE + getCollationSuffix() + " ASC";
			
			Cursor c = null;
	        try{	        	
	        	Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	        	
	        	if(isInternalStorage){
	        		uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
	        	}			         	        
	        
	        	c = context.getContentResolver().query(uri, columns, "", null, orderBy);	        	
		        if ( c!=null ) {
		            c.moveToFirst();
		        
		            while (!c.isAfterLast())  {
		            	CallRecord2 record = new CallRecord2();
		        		record.callId = c.getLong(0);
		        		record.name = c.getString(1);
		        		record.date = c.getString(2);
		        		record.photoUri = c.getString(3);
		        		record.duration = c.getLong(4);        		 
		        		files.add(record);
		                c.moveToNext();
		            }
		        }                
	        } catch(Exception e){
	        	e.printStackTrace();
	        }finally {
				if (c != null) {
	            	c.close();
		        }
	        }
		}		
		return files;
	}
	
	/**
	 * Lists video entries ordered by title; the sixth column, DURATION, is stored in
	 * subscriptionId.
	 */
	public static ArrayList<CallRecord2> queryVideos(Context context, boolean isInternalStorage){
        ArrayList<CallRecord2> files = new ArrayList<>();
		if(context != null){					
			
			String[] columns = new String[] {
					MediaStore.Video.Media._ID,
					MediaStore.Video.Media.TITLE,
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.MIME_TYPE, 
					MediaStore.Video.Media.SIZE,
					MediaStore.Video.Media.DURATION
			};		
			String orderBy = MediaStore.Video.Media.TITLE + getCollationSuffix() + " ASC";
			
			Cursor c = null;
	        try{	        	
	        	Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	        	
	        	if(isInternalStorage){
	        		uri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
	        	}			         	        
	        
	        	c = context.getContentResolver().query(uri, columns, "", null, orderBy);	        	
		        if ( c!=null ) {
		            c.moveToFirst();
		        
		            while (!c.isAfterLast())  {
		            	CallRecord2 record = new CallRecord2();
		        		record.callId = c.getLong(0);
		        		record.name = c.getString(1);
		        		record.date = c.getString(2);
		        		record.photoUri = c.getString(3);
		        		record.duration = c.getLong(4); 
		        		record.subscriptionId = c.getLong(5);        		 
		        		files.add(record);
		                c.moveToNext();
		            }
		        }                
	        } catch(Exception e){
	        	e.printStackTrace();
	        }finally {
				if (c != null) {
	            	c.close();
		        }
	        }
		}		
		return files;
	}
	
	/**
	 * Lists document files from the generic Files table ordered by title, with the same
	 * five-column mapping as queryFilesByExtension.
	 */
	public static ArrayList<CallRecord2> queryDocuments(Context context, boolean isInternalStorage){
        ArrayList<CallRecord2> files = new ArrayList<>();
		if(context != null){
			// The three patterns bind in order to the three ? placeholders, so a row matches when
			// its path ends in .pdf, .doc or .docx.
			String[] selectionArgs = {"%.pdf", "%.doc", "%.docx"};			
			String selection = MediaStore.Files.FileColumns.DATA + " LIKE ? OR " +  
					MediaStore.Files.FileColumns.DATA + " LIKE ? OR " +
					MediaStore.Files.FileColumns.DATA + " LIKE ? ";
			
			String[] columns = new String[] {
					MediaStore.Files.FileColumns._ID,
					MediaStore.Files.FileColumns.TITLE,
					MediaStore.Files.FileColumns.DATA,
					MediaStore.Files.FileColumns.MIME_TYPE, 
					MediaStore.Files.FileColumns.SIZE
			};		
			String orderBy = MediaStore.Files.FileColumns.TITLE + getCollationSuffix() + " ASC";
			
			Cursor c = null;
	        try{	        	
	        	Uri uri = MediaStore.Files.getContentUri("external");
	        	
	        	if(isInternalStorage){
	        		uri = MediaStore.Files.getContentUri("internal");
	        	}			         	        
	        
	        	c = context.getContentResolver().query(uri, columns, selection, selectionArgs, orderBy);	        	
		        if ( c!=null ) {
		            c.moveToFirst();
		        
		            while (!c.isAfterLast())  {
		            	CallRecord2 record = new CallRecord2();
		        		record.callId = c.getLong(0);
		        		record.name = c.getString(1);
		        		record.date = c.getString(2);
		        		record.photoUri = c.getString(3);
		        		record.duration = c.getLong(4);        		 
		        		files.add(record);
		                c.moveToNext();
		            }
		        }                
	        } catch(Exception e){
	        	e.printStackTrace();
	        }finally {
				if (c != null) {
	            	c.close();
		        }
	        }
		}
		return files;
	}
	
}
