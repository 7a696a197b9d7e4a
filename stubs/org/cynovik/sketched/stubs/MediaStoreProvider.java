/*
 * Stand-in for the host's media store, the content provider of authority "media" that Robolectric
 * lacks. It is registered by the tests only. The media scanner's "scan_file" call records the file
 * and answers a content URI for it; a query of that URI answers the recorded path in column _data.
 */
package org.cynovik.sketched.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider
{
    /**
     * The scanned paths; a path's id is its index plus one.
     */
    private final List<String> paths = new ArrayList<String>();
    
    @Override
    public boolean onCreate()
    {
        return true;
    }
    
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras)
    {
        if(!"scan_file".equals(method))
            return super.call(method, arg, extras);
        if(!this.paths.contains(arg))
            this.paths.add(arg);
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this.paths.indexOf(arg) + 1));
        return result;
    }
    
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        MatrixCursor cursor = new MatrixCursor(projection);
        long id = ContentUris.parseId(uri);
        if(id >= 1 && id <= this.paths.size())
        {
            Object[] row = new Object[projection.length];
            for(int i = 0; i < projection.length; i++)
            {
                if(MediaStore.Images.Media.DATA.equals(projection[i]))
                    row[i] = this.paths.get((int) id - 1);
            }
            cursor.addRow(row);
        }
        return cursor;
    }
    
    @Override
    public String getType(Uri uri)
    {
        return null;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
