package com.norsaza.notelynxpro;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites note bodies so that image src and doc onClick paths point to an absolute external
 * storage path, and counts the notes it changed in errors.
 */
public class FilePathCheck {

    public int errors = 0;

    boolean pathError = false;
    
    String srcFindPtn = " src=\"NoteLynX/";
    String srcReplaceStr = " src=\"/NoteLynX/";
    /**
     * Captures the attribute plus four characters that follow src=", for example ` src="imag`, so
     * they can be checked for a prefix and their tail preserved.
     */
    String srcPattern = "( src=\"....)";
    Pattern srcCPattern = Pattern.compile(srcPattern);
    String srcStartStr = " src=\"";
    String srcFullPath = Environment.getExternalStorageDirectory().toString() + "/";
    String srcRelfindStr = " src=\"/NoteLynX/";

    String docFindPtn = "onClick=\"doc\\('NoteLynX/";
    String docReplaceStr = "onClick=\"doc\\('/NoteLynX/";
    String docStartStr = "onClick=\"doc('";
    String docFullPath = Environment.getExternalStorageDirectory().toString() + "/";
    String docPattern = "onClick=\"doc\\('.";
    Pattern docCPattern = Pattern.compile(docPattern);
    String docRelPattern = "onClick=\"doc\\('/NoteLynX/";
    Pattern docCRelPattern = Pattern.compile(docRelPattern);

    Context context;
    String dbName;

    public FilePathCheck(Context context, String dbName) {
        this.context = context;
        this.dbName = dbName;
    }

	/*
	 * Get all notes and 
	 * 		insert the full file path where missing
	 * 		update the record and increment the error count if necessary
	 * After all notes have been checked put a marker note (i.e. "notelynx_android11") in the database, 
	 * 		allowing this check to be skipped in the future.
	 */
    public void run() throws Exception {
        DbSQL sql = openDb();
        try {
            int count = sql.findAll();
            // findAll leaves the cursor on the first row; an empty table has none to read.
            while(count > 0){
                long id = sql.getID();
                String title = sql.getTitle();
                // Titles starting with notelynx_ are internal nodes, such as bookmarks or the marker
                // itself, and are left unchanged.
                if(!title.startsWith("notelynx_")){
                    String body = sql.getNote();
                    String body2 = fixFilePaths(body);
                    //any change in the record?
                    if(pathError){
                        sql.updateNode(id, title, body2, sql.getLinksStr(), sql.getLinkTypesStr());
                        errors++;
                        pathError = false;
                    }
                }
                //process all nodes before inserting our special marker node
                if(sql.isLast())
                    break;
                sql.next();
            }
            // The marker is written even if nothing changed, so the scan happens only once.
            sql.createNode("notelynx_android11", "", "", "");
        } finally {
            closeDb(sql);
        }
    }

    
    String fixFilePaths(String body){
        if(body.contains(srcStartStr)){
            // The step order matters. First, NoteLynX/ is made to look absolute so the full-path
            // step skips it. Then the root-relative /NoteLynX/ form is restored to plain relative
            // form.
            body = body.replaceAll(srcFindPtn, srcReplaceStr);
            body = insertFullSrcPath(body);
            body = fixRelativeSrcPath(body);
        }
        if(body.contains(docStartStr)){
            body = body.replaceAll(docFindPtn, docReplaceStr);
            body = insertFullDocPath(body);
            body = fixRelativeDocPath(body);
        }
        return body;
    }
    
    /*
     * Image links like href="images/..." will not be matched properly
     */
    String insertFullSrcPath(String body){
        Matcher m = srcCPattern.matcher(body);
        while (m.find()) {
            String patternMatched = m.group(0);
			/*
			 * starts with / 	--> full path name like: src="/mnt/sdcard0/NoteLynX/the.png
			 * starts with http --> web url like: src="http://mysite.example/the.png
			 * starts with nl_i	--> like: src="nl_image...jpg
			 */
            if(patternMatched.startsWith(" src=\"/") || 
                   patternMatched.startsWith(" src=\"http") ||
					patternMatched.startsWith(" src=\"nl_i"))
                continue;
            // The four captured characters after the quote are kept as the start of the path. For
            // example, ` src="imag` becomes ` src="<storage>/imag`.
            String pathStart = patternMatched.substring(patternMatched.length()-4);
            String replacement = srcStartStr + srcFullPath + pathStart;
            // replace changes every occurrence of the same text, not just this match, and the
            // matcher keeps scanning the original body.
            body = body.replace(patternMatched, replacement);
            pathError = true;
        }
        return body;
    }
    
    String fixRelativeSrcPath(String body){
        if(body.contains(srcRelfindStr)){
            body = body.replaceAll(srcRelfindStr, srcStartStr);
            pathError = true;
        }
        return body;
    }
    
    String insertFullDocPath(String body){
        Matcher m = docCPattern.matcher(body);
        while (m.find()) {
            String patternMatched = m.group(0);
            if(patternMatched.startsWith("onClick=\"doc('/"))
                continue;
            // Only the single character after doc(' was captured, so only it is carried over after
            // the full path.
            String pathStart = patternMatched.substring(patternMatched.length()-1);
            String replacement = docStartStr + docFullPath + pathStart;
            body = body.replace(patternMatched, replacement);
            pathError = true;
        }
        return body;
    }

    String fixRelativeDocPath(String body){
        Matcher m = docCRelPattern.matcher(body);
        if(m.find()){
            body = body.replaceAll(docRelPattern, docStartStr);
            pathError = true;
        }
        return body;
    }
    
    DbSQL openDb() throws Exception{
        return new DbSQL(context, dbName);
    }
    
    void closeDb(DbSQL sql) throws Exception{
        if(sql == null)
            return;
        Cursor c = sql.getCursor();
        if(c != null && !c.isClosed()){
            c.close();
        }
        sql.close();
    }
}
