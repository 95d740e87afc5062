/*
 * Plain holder for a photo query reply: message, saved id, URL and status.
 */
package com.albeno.zjzmlp.model;

public class QueryIDPhotoResult {

    public String message;
    public int saved_id;
    public String photo_url;
    public String status;

    public QueryIDPhotoResult() {
    }
}
