package com.Allerio.dirchihaja;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the audio cache: one {@link CacheItem} per track address. It holds at most the
 * number of entries it was made with; past that the least recently used entry goes and its file is
 * deleted. It is saved as an app-private JSON file.
 */
public class AudioCacheMap
{
    public interface CacheDeleteListener
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public volatile CacheCallbacks.StatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            boolean remove = size() > maxSize;
            if (remove && eldest.getValue().flag && new File(eldest.getValue().path).exists())
            {
                String key = eldest.getKey();
                String path = eldest.getValue().path;
                new FileDeleteTask(success -> {
                    CacheDeleteListener listener = deleteListener;
                    if (listener != null)
                    {
                        listener.onFileDeleted(key, path, success);
                    }
                }).execute(path);
            }
            return remove;
        }
    };

    public AudioCacheMap(int maxSize, CacheDeleteListener deleteListener)
    {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The cache folder, in the app's place on the external storage.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.Allerio.dirchihaja/cache/audio").getAbsolutePath();
    }

    /**
     * The file of an address: the one its entry records, or a name made from the address.
     */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        if (item != null && item.path.length() > 0)
        {
            return item.path;
        }
        return new File(getDirectory(), key.replaceAll("[^A-Za-z0-9._-]", "_")).getAbsolutePath();
    }

    /**
     * The temporary file that FileDownloader writes before it moves it to the file path.
     */
    public String createTempPath(String key)
    {
        return getFilePath(key) + ".tmp";
    }

    private CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            item.path = getFilePath(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setTempPath(String key, String tempPath)
    {
        entry(key).tempPath = tempPath;
    }

    public synchronized String getTempPath(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.tempPath : "";
    }

    public synchronized void setFilePath(String key, String path)
    {
        entry(key).path = path;
    }

    public void setState(String key, CacheItem.Status state)
    {
        synchronized (this)
        {
            entry(key).status = state;
        }
        CacheCallbacks.StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.Status getState(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : null;
    }

    public synchronized void setSize(String key, int size)
    {
        entry(key).size = size;
    }

    public void setSizeAndState(String key, int size, CacheItem.Status state)
    {
        setSize(key, size);
        setState(key, state);
    }

    public synchronized void setFlag(String key, boolean flag)
    {
        entry(key).flag = flag;
    }

    /**
     * True when the address's file was downloaded into the cache and not deleted since.
     */
    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    public synchronized boolean hasEntry(String key)
    {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Takes the other map's entries that this one lacks, and those whose file is cached there but
     * not here.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other)
        {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (entry.getValue().flag && !mine.flag))
                {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the map to the app-private file of that name.
     */
    public synchronized void write(Context context, String fileName) throws IOException
    {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("status", (item.status != null) ? item.status.name() : null)
                        .put("size", item.size).put("flag", item.flag).put("path", item.path).put("tempPath", item.tempPath));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (JSONException ex)
        {
            throw new IOException(ex);
        }
    }

    /**
     * Reads a map that {@link #write} wrote, with the default cache size.
     *
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap read(Context context, String fileName) throws IOException
    {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)))
        {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                text.append(line);
            }
        }

        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try
        {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.entry(json.getString("key"));
                item.status = json.has("status") ? CacheItem.Status.valueOf(json.getString("status")) : null;
                item.size = json.optInt("size");
                item.flag = json.optBoolean("flag");
                item.path = json.optString("path");
                item.tempPath = json.optString("tempPath");
            }
        }
        catch (JSONException | IllegalArgumentException ex)
        {
            throw new IOException("Not an audio cache: " + fileName, ex);
        }
        return map;
    }
}
