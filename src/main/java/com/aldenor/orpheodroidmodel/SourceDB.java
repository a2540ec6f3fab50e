package com.aldenor.orpheodroidmodel;

/**
 * Local record of one downloaded source file, persisted with Gson
 *
 */
public class SourceDB {

    private String uri;

    private String id;

    private String filePath;

    private long filesize;

    /**
     * empty constructor
     */
    public SourceDB() {

    }

    public SourceDB(String uri, String id, String filePath, long filesize) {
        this.uri = uri;
        this.id = id;
        this.filePath = filePath;
        this.filesize = filesize;
    }

    public String getUri() {
        return uri;
    }

    public String getFilePath() {
        return filePath;
    }
}
