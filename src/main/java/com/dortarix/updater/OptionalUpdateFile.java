/*
 * A feed entry that is downloaded only when its option was selected with -optional or a local copy
 * already exists.
 */
package com.dortarix.updater;

import java.io.File;

public class OptionalUpdateFile extends UpdateFile{
    
    String optionName;
    
    public OptionalUpdateFile(String path, String md5, String sha1, boolean onlyIfNotExists, String optionName){
        super(path, md5, sha1, onlyIfNotExists);
        this.optionName = optionName;
    }
    
    @Override
    public boolean shouldDownload(){
        return ClientUpdater.optionalFiles.contains(optionName.toLowerCase())||(new File(path).exists());
    }
    
}
