/*
 * Reconciles a notes database with the "node" elements of a DOM document. run gathers ids from the
 * database and from the document, works out which ids each side alone has, deletes database-only
 * rows, then walks the document again to update changed rows and insert new ones. The fields
 * nodeID, lNodeID, title, body, links and linkTypes carry the current node from modAddNodes into
 * isModified. Any exception ends the pass and sets error to 1.
 */
package com.norsaza.notelynxpro;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * Synchronize database with current opml file
 */

public class Synchronize {
	/**
	 * Stays 0 after a full pass; becomes 1 when any step inside run throws.
	 */
	public int error;
	String dbName;
	Context context;

	Element docEle;
	NodeList nodeList;
	Document dom;

	String nodeID;
	long lNodeID;
	String title, body, links, linkTypes;

	/**
	 * The two unique lists are built in run and read by delNodes, modAddNodes and isModified, so
	 * they must be filled before those calls.
	 */
	ArrayList<Long> oldIDs, newIDs, oldUnique, newUnique;


	public Synchronize(Context context, String dbName, Document dom){
		this.context = context;
		this.dbName = dbName;
		this.dom = dom;
		error = 0;
	}


	public void run(){  // synchronize database with the nodes of the dom

		try{
			docEle = dom.getDocumentElement();
			if( (nodeList = docEle.getElementsByTagName("node")) == null){return;} // no node list

			getOldIDs();  // all existing ids
			getNewIDs();  // all ids from dom

			// Example: database ids {2,3,5} and document ids {3,5,7} give oldUnique {2} and
			// newUnique {7}.
			oldUnique = getUnique(oldIDs, newIDs); // found only in database
			newUnique = getUnique(newIDs, oldIDs); // found only in dom

			delNodes();     // delete nodes found only in database (deleted nodes)
			modAddNodes();  // update modified nodes, add new nodes

		}catch(Exception e){
			error = 1;
		}
	}


	void delNodes() throws Exception{

		DbSQL db = openDb();
		for(long nodeID: oldUnique){
			if(nodeID == 1) continue; // skip Home
			db.deleteNote(nodeID);
		}
		closeDb(db);
	}


	void modAddNodes() throws Exception{

		DbSQL db = openDb();
		Element nodeElement;
		try{
			for(int k=0; k<nodeList.getLength(); k++){

				nodeElement = (Element)nodeList.item(k);
				nodeID = nodeElement.getAttribute("id");
				lNodeID = Long.parseLong(nodeID);
				title = nodeElement.getAttribute("title"); 
				body = nodeElement.getAttribute("body");
				links = nodeElement.getAttribute("links"); 
				linkTypes = nodeElement.getAttribute("linkTypes"); 

				// Nodes found in both sources with equal fields match neither branch and stay as
				// they are.
				if(isModified(db)){ // update existing node if any field has changed
					db.updateNode(nodeID, title, body, links, linkTypes);
				}else if(newUnique.contains(lNodeID)){  
					db.createNodeID(nodeID, title, body, links, linkTypes);		
				}
			}
		}finally{
			closeDb(db);
		}
	}


	boolean isModified(DbSQL db) throws Exception{

		if(oldUnique.contains(lNodeID)) return false; // only in database, gets deleted
		if(newUnique.contains(lNodeID)) return false; // only in dom, gets added

		// Reached only for ids in both lists; the stored values are read back through db after
		// findNode.
		db.findNode(nodeID);   // fill cursor
		String sqlTitle = db.getTitle();        	
		String sqlBody = db.getNote();
		String sqlLinks = db.getLinksStr(); 
		String sqlLinkTypes = db.getLinkTypesStr(); 

		// Any single differing field counts as a change; String.equals makes case and whitespace
		// significant.
		return (!sqlTitle.equals(title) ||
				!sqlBody.equals(body) ||
				!sqlLinks.equals(links) ||
				!sqlLinkTypes.equals(linkTypes) );
	}


	/**
	 * Keeps baseList order and duplicates; each contains call scans compareList.
	 */
	ArrayList<Long> getUnique(ArrayList<Long> baseList, ArrayList<Long> compareList){
		ArrayList<Long> uniqueList = new ArrayList<Long>();
		for(long id : baseList){
			if(!compareList.contains(id)){
				uniqueList.add(id);
			}
		}
		return uniqueList;
	}


	void getOldIDs() throws Exception{

		oldIDs = new ArrayList<Long>();
		DbSQL db = openDb();
		try{
			db.findAll();
			// The current row's id is added before isLast is checked, so the last row is included.
			while(true){
				oldIDs.add(db.getID());
				if(db.isLast()==true) break;
				db.next();
			}
		}finally{
			closeDb(db);
		}
	}


	void getNewIDs() throws Exception{

		newIDs = new ArrayList<Long>();
		Element nodeElement;
		for(int k=0; k<nodeList.getLength(); k++){
			nodeElement = (Element)nodeList.item(k);
			nodeID = nodeElement.getAttribute("id");
			// Long.parseLong throws on an empty or non-numeric id, which run turns into error 1.
			newIDs.add(Long.parseLong(nodeID));
		}
	}


	DbSQL openDb() throws Exception{
		return new DbSQL(context, dbName);
	}


	void closeDb(DbSQL db)throws Exception{
		if(db==null) return;
		// The cursor from getCursor is closed, if still open, before the handle itself.
		Cursor cursor = db.getCursor();
		if(cursor!=null && !cursor.isClosed())cursor.close();
		db.close();
	}

}
