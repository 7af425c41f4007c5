/*
 * Holds one cloud-disk file entry: display fields, upload status and progress, and builds an entry
 * from a chat Message. fromMessage copies the title, origin URL and scale straight from the
 * message. It then parses the message content as JSON to get the id, version, creator, creation
 * time and byte count. Any exception during this yields null instead of a partly filled entry.
 */
package com.evrerel.ercs.discover.skydisk.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.app.db.bean.Message;

import java.io.Serializable;

public class SkyDisk implements Serializable {

    public long createTime;
    public long bytes;
    public String version;
    public String uploadCreator;
    public String fileName;
    public String filePath;
    public String fileSize;
    public String id;
    public boolean is_dir;
    public int status;
    public int progress;
    public int action = 0;
    public static int FILE_UPLOADING = 1;
    public static int FILE_DONE = 0;
    public static int FILE_WAITING = 2;
    public static int FILE_FAILED = 3;
    public static SkyDisk fromMessage(Message message) {
        // Stays null for any message whose content type is not 5.
        SkyDisk skyDisk = null;
        // content type 5 is a file message
        if (message.getContent_type() == 5) {
            skyDisk = new SkyDisk();
            try {
                skyDisk.is_dir = false;
                skyDisk.fileName = message.getTitle();
                skyDisk.filePath = message.getOrigin_url();
                skyDisk.fileSize = message.getScale();

                JSONObject jFile = JSON.parseObject(message.getContent());
                skyDisk.id = jFile.getString("id");
                skyDisk.version = jFile.getString("version");
                skyDisk.uploadCreator = jFile.getString("creator_id");
                // If create_time or bytes is absent, getLong returns null and unboxing it into the
                // long field throws, so the catch below makes the whole result null.
                skyDisk.createTime = jFile.getLong("create_time");
                skyDisk.bytes = jFile.getLong("bytes");
            }catch (Exception ex){
                skyDisk = null;
            }
        }
        return skyDisk;
    }


}
