/*
 * Holds one feed entry's target path and its expected MD5 and SHA1 hex digests; here
 * shouldDownload always returns true, and OptionalUpdateFile overrides it.
 */
package com.dortarix.updater;

public class UpdateFile{
    
    String path;
    String md5;
    String sha1;
    boolean onlyIfNotExists;
    
    public UpdateFile(String path, String md5, String sha1, boolean onlyIfNotExists){
        this.path = path;
        this.md5 = md5;
        this.sha1 = sha1;
        this.onlyIfNotExists = onlyIfNotExists;
    }
    
    public boolean shouldDownload(){
        return true;
    }
    
}
