package com.norsaza.notelynxpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

public class TreeViewActivity extends Activity 
{

	   AlertDialog.Builder quickListDialog;
	   CheckBox cbFollowParentLinks;
	   CheckBox cbFollowFriendLinks;
	   
	   ArrayList<CheckBox>  alCheckBox;
	   boolean doQuickListPath;
	   boolean wideDisplay;
	 
	   int clickPosition;
	   static ArrayList<TreeNode> alTreeNodes;
	   long currentID;
	   
	   long parentID;
	   int linkPos;
	   boolean isGptList = true;
	   String  gptPrompt = "";
	   String  gptGeneratedText = "";
	   String [] saCategories;
	   boolean showOrphanLinks = false;
	   boolean newClip = true;
	   String currentNodePath = "";
	   
       String strClipSettings = null;
       String[] links;
       String[] saFullClip;
       
       String curLinkType;
       String[] linkTypes;
     

       AlertDialog.Builder pasteLinkDialog;
       
       TextView tvPasteLabel;
       int linkIconSize;
       CheckBox cbFollowChildLinks;
       float titleSize;
	      
	   PathList expList;
	   
	   class CategoriesPopupListener implements Popup_menu.ReadyListener 
	   {	
			 public  void ready(int nSelection) 
			 {
			   selectCategoryItem(nSelection);	 
			 }
	   }
	   
	   void removeFromCategories(String catID)
	   {
		   try
		   {
		    DbSQL myDb = openDb(); 
			long catNodeID = getOrCreateCategoryNodeId();
			myDb.findNode(catNodeID);
			String catLinks = getCategories();
			// IDs are padded with spaces so "12" does not match inside "123". This relies on the
			// links string having spaces around every ID.
			String tmp = " " + catID + " ";
			if (catLinks.contains(tmp))
			{
				// One space is kept in place of the removed ID so that its neighbours stay
				// separated.
				catLinks = catLinks.replace(tmp, " ");
				myDb.updateNode(catNodeID, "notelynx_categories", "", catLinks, "");
			}
			closeDb(myDb);
		   } catch (Exception e) { handleException(e); }		   
	   }
	   
	   
	   /**
	    * Every change shows a notice and sets the box back to newState, so the user cannot change
	    * it.
	    */
	   void mySetChangeListener(CheckBox myCheckBox, final boolean newState) 
	   {
		   try
		   {
			   	myCheckBox.setOnCheckedChangeListener
				(
				  new CompoundButton.OnCheckedChangeListener() 
				   {
			        	
			            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			            {
			            	try
			            	{
			            		Toast.makeText(getApplicationContext(), "NoteLynX Pro Feature",
			            				   Toast.LENGTH_SHORT).show();
				            	buttonView.setChecked(newState);
			            	} catch (Exception e) { handleException(e); }
		            	}
		            }
		        );
		   } catch (Exception e) { handleException(e); }
		  
	   }
	   
	   /**
	    * parentID is captured as final because the Ok listener runs after this method has
	    * returned.
	    */
	   void dialogCopyClone(final long parentID)
	   {
		   try
		   {
			    String title;
				AlertDialog.Builder copyCloneDialog = new AlertDialog.Builder(this);
				DbSQL myDb = openDb();
				myDb.findNode(currentID);
		        title= myDb.getTitle();  
		        closeDb(myDb);
		        copyCloneDialog.setTitle("Clone: " + title);
		        
			    LinearLayout llExpDialog = new LinearLayout(this);
			    llExpDialog.setOrientation(LinearLayout.VERTICAL);

			    cbFollowParentLinks = new CheckBox(this);
			    cbFollowParentLinks.setText("Follow Parent Links");
	
			    cbFollowFriendLinks  = new CheckBox(this);
			    cbFollowFriendLinks.setText("Follow Friend Links");
			    
			    cbFollowChildLinks = new CheckBox(this);
			    cbFollowChildLinks.setText("Follow Child Links");

			    LinearLayout checkBoxView = new LinearLayout(this);
			    checkBoxView.setOrientation(LinearLayout.VERTICAL);
			    checkBoxView.addView(cbFollowParentLinks);
			    checkBoxView.addView(cbFollowFriendLinks);
			    checkBoxView.addView(cbFollowChildLinks);
			    checkBoxView.setPadding(100, 20, 20, 20);
			    llExpDialog.addView(checkBoxView);
		        copyCloneDialog.setView(llExpDialog);
		        copyCloneDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener( )
				   		    {
								public void onClick(DialogInterface dialog, int whichButton) 
						    	{
						    	  copyNote(cbFollowChildLinks.isChecked(), cbFollowFriendLinks.isChecked(), 
						    			                         cbFollowParentLinks.isChecked(), parentID);
							    }
				            });
				 copyCloneDialog.show(); 							
		   } catch (Exception e) { handleException(e); }
	   }
	   
	   /**
	    * Returns the checkbox states as space-separated flags in list order. For example, checked,
	    * unchecked, checked gives "1 0 1". An empty list gives "".
	    */
	   String getCheckBoxSettings() 
	   {
		   String strStates = "";
		   try
		   {
			  for (CheckBox checkBox : alCheckBox) 
			  {
			    strStates +=  (checkBox.isChecked()) ? "1 " : "0 "; 
			  }   
			  
		   } catch (Exception e) { handleException(e); }
		  return strStates.trim();
	   }
	   
	   
		void dialogPasteLink(final boolean newLink)
		{
			try
			 {
				 
		        long clipID = getOrCreateClipboardNodeId();
		        DbSQL myDb = openDb();
		        myDb.findNode(clipID);
		        String clip = myDb.getLinksStr();
		        if (clip.length() == 0)
		        {
		        	Toast.makeText(getApplicationContext(), "Nothing to paste",
			            				   Toast.LENGTH_SHORT).show();
		            closeDb(myDb);
		            return;
		        }
		        
				 pasteLinkDialog = new AlertDialog.Builder(this);
				 
			
				 myDb.findNode(currentID);
		         String title = myDb.getTitle();
				 pasteLinkDialog.setTitle(title);
				 
				 LinearLayout linearLayout = (LinearLayout)getLayoutInflater().
    					       inflate(R.layout.paste_link_dialog, null);			
				 
				 LinearLayout llPasteDialog = (LinearLayout)linearLayout.
      					 findViewById(R.id.llPasteDialog);
				 
	                 llPasteDialog.setBackgroundColor(Color.WHITE);
				
				 LinearLayout pasteLinear = (LinearLayout)linearLayout.
						 findViewById(R.id.pasteLinearLayout);
				 
                 ImageButton ibLink = (ImageButton)linearLayout.
 						 findViewById(R.id.ibLink);
                 
                 ViewGroup.LayoutParams params = ibLink.getLayoutParams();
                 params.width = linkIconSize;
                 params.height = linkIconSize;
                 ibLink.setLayoutParams(params);
                 
                 tvPasteLabel = (TextView)linearLayout.
  						 findViewById(R.id.tvPasteLabel);
                 
                 tvPasteLabel.setTextColor(Color.BLACK);

                 // "3" is the child link type, "2" is friend and "1" is parent, matching the icons
                 // below.
                 if (curLinkType == null) curLinkType = "3"; //Default to Child link

                 if (curLinkType.equals("3"))
                 {
                	 ibLink.setBackgroundResource(R.drawable.ic_down_arrow);
                     tvPasteLabel.setText("Child");
                 }
                 else
                 
                 if (curLinkType.equals("2")) 
                 {
                 	ibLink.setBackgroundResource(R.drawable.ic_right_arrow);
                	 tvPasteLabel.setText("Friend");
                 }
                 else
                 if (curLinkType.equals("1")) 
                 {
                 	ibLink.setBackgroundResource(R.drawable.ic_up_arrow);
                	 tvPasteLabel.setText("Parent");
                 }
                 
  		         // saFullClip and the checkbox list share one index. getCheckBoxSettings later
  		         // stores the states in that same order.
  		         saFullClip = clip.trim().split(" ");
  		         
  		        // A missing or empty saved state counts as a new clip, so every row starts
  		        // checked.
  		        if ((strClipSettings == null) || (strClipSettings.length() == 0)) newClip = true;
  		        if (newClip) strClipSettings = "";
  		        String[] clipSettings = strClipSettings.split(" ");
 
                 alCheckBox = new ArrayList<CheckBox>();
			     for( int i = 0; i < saFullClip.length; i++)
			     {
			    	  myDb.findNode(saFullClip[i]);
			          title =  myDb.getTitle();
			          if (showOrphanLinks)
 			          { 
			            String sLinkStats = getLinkStats(myDb.getLinkTypes());
			            title += " " + sLinkStats;
			          }
			          
					  boolean isChecked = true;
			          // Saved states are matched to rows by position. Rows beyond the saved list
			          // default to checked.
			          if (!newClip && (clipSettings.length > i))
			          {
			            isChecked = clipSettings[i].equals("1");
			          }
			          
					  LinearLayout llPaste = (LinearLayout) getLayoutInflater().inflate(R.layout.paste_row, null);

				      CheckBox checkBox = (CheckBox)llPaste.findViewById(R.id.checkBox1);
				      checkBox.setText(title);
				      checkBox.setChecked(isChecked);
				      checkBox.setTextColor(Color.BLACK);
				      checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				    		  titleSize);
 
			          TextView tvBody =  (TextView)llPaste.findViewById(R.id.tvBody); 
			          tvBody.setMaxLines(MainActivity.maxLinesList);
			          tvBody.setText("");
			          String note = myDb.getNote();
			          note = removeHtmlAndWhiteSpace(note.trim());
			          // The body preview is capped at 200 chars per allowed line. For example,
			          // maxLinesList 3 allows 600 chars. A value of 0 or less shows no body.
			          int maxLen = MainActivity.maxLinesList * 200;
			          int noteLen = note.length();
			     	  if ((MainActivity.maxLinesList > 0) && (noteLen > 0))
				      {
				     	 if (noteLen > maxLen)
				     	 {
				     	    note = note.substring(0,maxLen);
				     	 }
				     	 tvBody.setText(note);
				         tvBody.setTextColor(Color.rgb(80, 80, 80));
				         tvBody.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				        		  titleSize * .75f);
				      }
			     	
					  alCheckBox.add(checkBox);
					  pasteLinear.addView(llPaste);
		          }
		         closeDb(myDb);			         
		             // Later openings of the same clip reuse the states saved when Ok is pressed.
		             newClip = false;
		         
		         pasteLinkDialog.setView(linearLayout);
		         
		         pasteLinkDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
					   {
			    		public void onClick(DialogInterface dialog, int whichButton) 
				    	{
			    			try
			    			{
			    		      // The pasted link uses the complement of the current link type. A
			    		      // result of " " means the type is not recognised, and the paste is
			    		      // stopped.
			    		      String linkType = EditActivity.getLinkTypeCompliment(curLinkType);
			    		      if (linkType.equals(" "))
			    		      {
			    		    	  throw new Exception("Invalid Link Type: " + curLinkType);
			    		      }
			    		      // The states are saved before pasting so the next dialog shows the
			    		      // same selection.
			    		      strClipSettings = getCheckBoxSettings();  
			    			  pasteThread(linkType, newLink);
			    			} catch (Exception e) { handleException(e); }
			    		  }
			           });
		        pasteLinkDialog.show();
				
			 } catch (Exception e) { handleException(e); }	
		}
		
		
		void dialogQuickList(String s, boolean isList)
		{
			 try
			 {				 
				 quickListDialog = new AlertDialog.Builder(this);
				 
				 LinearLayout linearLayout = (LinearLayout)getLayoutInflater().
    					       inflate(R.layout.quick_list_dialog, null);			
				
				
				 
                 final EditText etList;
                 etList = (EditText) linearLayout.findViewById(R.id.etList);
                 
                 etList.setTextColor(Color.BLACK);
                 int noteBkColor = Color.rgb(225, 225, 225);
                 etList.setBackgroundColor(noteBkColor);
                 etList.setText(s);
                 etList.requestFocus();

                 final CheckBox cbSubList = (CheckBox) linearLayout.
                			findViewById(R.id.cbSubList);
                 
                 // Row 0 can only take a sub-list, so the box is forced on and locked.
                 if (clickPosition == 0)
                 {
                	 cbSubList.setChecked(true);
                	 cbSubList.setEnabled(false);
                 }
                 else
                 if (isGptList)
                 {
                	 cbSubList.setChecked(true);
                	 cbSubList.setEnabled(true);
                 }
                 cbSubList.setTextColor(Color.BLACK);
                 LinearLayout ll = (LinearLayout)linearLayout.
  						 findViewById(R.id.llListDialog);
                 ll.setBackgroundColor(Color.WHITE);
                 
                 ImageButton ibLink = (ImageButton)linearLayout.
  						 findViewById(R.id.ibLink);
                 
                 ViewGroup.LayoutParams params = ibLink.getLayoutParams();
                 params.width = linkIconSize;
                 params.height = linkIconSize;
                 ibLink.setLayoutParams(params);
                 
                 tvPasteLabel = (TextView)linearLayout.
   						         findViewById(R.id.tvPasteLabel);
                 
                 tvPasteLabel.setTextColor(Color.BLACK);

                 if (curLinkType == null) curLinkType = "3"; //Default to Child link
                 if (curLinkType.equals("3")) 
                 {
                	 ibLink.setBackgroundResource(R.drawable.ic_down_arrow);
                     tvPasteLabel.setText("Child");
                 }
                 else
                 
                 if (curLinkType.equals("2")) 
                 {
                	 ibLink.setBackgroundResource(R.drawable.ic_right_arrow);
                	 tvPasteLabel.setText("Friend");
                 }
                 else
                 if (curLinkType.equals("1")) 
                 {
                 	 ibLink.setBackgroundResource(R.drawable.ic_up_arrow);
                	 tvPasteLabel.setText("Parent");
                 }
                 
                 quickListDialog.setView(linearLayout);
                 
                 
                 quickListDialog.setPositiveButton("Ok", 
                 	    new DialogInterface.OnClickListener() 
	  				   {
		    			public void onClick(DialogInterface dialog, int whichButton) 
			    	    {
		    				try
		    			    {
		    					String sList = etList.getText().toString();
		    				    String[] saList = sList.split("\n");

					            // Sub-list mode makes the clicked node the parent and uses linkPos
					            // -1, so new notes are linked under it instead of inserted beside
					            // it.
					            if (cbSubList.isChecked())
						        {
					        	  String path = PathList.getPath(alTreeNodes, clickPosition);
					        	  expList.add(path);
					        	  parentID = currentID;
					        	  linkPos = -1;
 						        }
					            int incr = 0;
					            
					            if (isList)
					              incr = insertList(parentID, linkPos, curLinkType, saList);
				                else
				                {
				                	// Split only at the first line break. Line one is the prompt,
				                	// and everything after it, possibly empty, is the generated
				                	// text.
				                	String[] split = sList.split("\\r?\\n", 2);
				                	gptPrompt = split[0];
				                   gptGeneratedText = (split.length > 1) ? split[1] : "";
				                   incr = insertGptNote(parentID, linkPos, curLinkType);
				                }
						        // The tree is rebuilt before the path lookup, so clickPosition +
						        // incr points at a row that exists after the insert.
						        initTreeView();
						        currentNodePath = PathList.getPath(alTreeNodes,
						        		  clickPosition + incr);
						        saveCurrentNodePath();
							    sort(parentID, testCombinedSortMode(parentID));
						        createTree();
			    		    } catch (Exception e) { handleException(e); }
               			    }
			            });
                       quickListDialog.setNegativeButton("Cancel", 
  	   				      new DialogInterface.OnClickListener() 
  	   				      {
  			    			public void onClick(DialogInterface dialog, int whichButton) 
  				    	    {
  			    			}
  			              });
                 quickListDialog.show();
				 
			 } catch (Exception e) { handleException(e); }		
		}
		
		
		/**
		 * Splits pasted text into notes and inserts them one after another starting at pos,
		 * returning how many were created. A blank line ends the current note. A line ending in
		 * ".", longer than 120 chars, or starting or ending with a speech character is body text
		 * and is joined to the note with "<br>". Any other line becomes the next title. For
		 * example "Shopping\nmilk.\n\nIdeas" gives two notes: "Shopping" with body "milk.", and
		 * "Ideas" with no body.
		 */
		int insertList(long pID, int pos, String type, String[] saList)
		{
		   int ctr = 0;
    	   int nPos = pos;
    	   String compustedType = EditActivity.getLinkTypeCompliment(type);
    	   String note = "";
    	   String title = null;
    	   doQuickListPath = true;
		   for (String line : saList) 
		   {
		    	line = line.trim();
		    	if (line.length() == 0) 
		    	{ 
		    		if (title != null)
		    		{
		    		  // Each insert uses nPos + ctr so the notes keep their input order instead of
		    		  // stacking at the same slot.
		    		  insertListNote(pID, nPos + ctr, type, compustedType, title, note);
		    		  ctr++; 
		    	    }
		    	    else
		    		if (note.length() > 0) 
		    		{
		   			   //if note has no title make one
		   			   //use 3 words limit
		   			   title = makeTitle(note);
		    		  insertListNote(pID, nPos + ctr, type, compustedType, title, note);
		    		  ctr++;
		    		}
		    		//reset
		    		note = "";
		    		// Clear both parts so the next line starts a fresh note.
		    		title = null;
		    		continue;
		    	} 
		     
		    	//for no blank line <br are auto sub added
		   		if (line.endsWith(".") 
		    	|| line.length() > 120
		    	|| isSpeech(line.charAt(0)) 
		    	|| isSpeech(line.charAt(line.length()-1)))
		        { 
		   			//connect and loop as a note - no title
		   			note += ((note.length() == 0)) ? line : "<br>" + line;
		   			continue;
		        }
		    	
		    	//save any prevoius steno
		   		if (note.length() > 0) 
	    		{
		   			//if note has no title make one
		   			if (title == null)
		   			{
		   				//use 3 words limit
		   			    title = makeTitle(note);
		   			}
		    		// A plain line arriving after body text closes the previous note, and that
		    		// line becomes the next title.
		    		insertListNote(pID, nPos + ctr, type, compustedType, title, note);
		   			ctr++;
		   			title = line;
		   			note = "";	
		   			continue;
		   		}
		    	
		   		//if prevoius title, it has no note
		   		if (title != null) 
	    		{
		    		// A title followed directly by another title is saved as a note with an empty
		    		// body.
		    		insertListNote(pID, nPos + ctr, type, compustedType, title, note);
		    		ctr++;
		   		}
		   		note = "";
		   		title = line;
		   }

		   // Flush whatever is left when the input has no trailing blank line.
		   if (title != null) 
		   {
			   insertListNote(pID, nPos + ctr, type, compustedType, title, note);
			   ctr++;
		   }
		   else
		   if (note.length() > 0) 
		   {
	   			//if note has no title make one
	   			//use 3 words limit
	   			title = makeTitle(note);
	   			insertListNote(pID, nPos + ctr, type, compustedType, title, note);
	   			ctr++;
		   }	
		   return ctr;
		}
		
		
		/**
		 * The prompt becomes the title and the generated text becomes the body, with newlines
		 * turned into "<br>". Exactly one node is created, so this always returns 1.
		 */
		int insertGptNote(long pID, int pos, String linkType)
		{
		   int nPos = pos;
    	   String compustedType = EditActivity.getLinkTypeCompliment(linkType);	   
    	   String title;
    	   doQuickListPath = true;
    	    	   
    	    String note = gptGeneratedText.replaceAll("\n", "<br>");
    	    title = gptPrompt;
    	    insertListNote(pID, nPos, linkType, compustedType, title, note);
		   return 1;
		}
		
	
	
	    /**
	     * Builds a title from at most the first three space-separated words. For example "Buy milk
	     * and eggs today" gives "Buy milk and". A note with fewer words is used whole.
	     */
	    String makeTitle(String note)
	    {
	    	String t = "";
	    	String[] nsa = note.split(" ");
	    	for (int i = 0; ((i< nsa.length) && (i < 3)); i++)
	    	{
	    		t += nsa[i] + " ";
	    	}
	    	return t.trim();
	    }
		
		/**
		 * pos == -1 links the new node under pID. Any other value inserts it at that link
		 * position. Only the first note of a batch records currentNodePath, because
		 * doQuickListPath is cleared here after that note.
		 */
		void insertListNote(long pID, int pos, String type, String compustedType,  
				             String title, String note)
		{
			try
			{
			   long linkID;
			   DbSQL myDb = openDb();
			   linkID = myDb.createNode(title, note, "", "");
			   if (pos ==  -1)
			       myDb.linkNodes(linkID, pID, compustedType, type);
			   else
			       myDb.insertNodes(linkID, pID, pos, compustedType, type);
			   closeDb(myDb);
			   if (doQuickListPath)
			   {
				 // Clear the flag before building the path so later notes in the same batch keep
				 // the first note's path.
				 doQuickListPath = false;
				 String path = PathList.getPath(alTreeNodes, clickPosition);
				 currentNodePath = path;
				 currentNodePath = (pos ==  -1) ?
					 PathList.pathSubNote(path, linkID) 
					 :
				  PathList.pathInsertNote(path, linkID);
			   }
			 } catch (Exception e) { handleException(e); }
		}
		
		
		void dialogCategories(String sList)
		{
			try
			{
				if (sList.length() == 0)
				{
					Toast.makeText(getApplicationContext(), "No Categories Set",
	      				   Toast.LENGTH_SHORT).show();
					return;  
				}	

				saCategories = sList.split(" ");
				String[] listItems = new String[saCategories.length];
				DbSQL myDb = openDb();
				// With a single category the popup is skipped and that category is opened
				// directly.
				if (saCategories.length == 1)
				{
					selectCategoryItem(0);
					return;
				}
				for (int i = 0; (i< saCategories.length); i++)
				{
					myDb.findNode(saCategories[i]);
					listItems[i] = myDb.getTitle();
					String noteText =  myDb.getNote().trim();
					if (noteText.length() > 0)
					{
						// Title and note preview are joined with the "_sprtr_" marker into a
						// single item string for Popup_menu.
						listItems[i] += "_sprtr_" + removeHtmlAndWhiteSpace(noteText);
					}
				}
				closeDb(myDb);
				
				CategoriesPopupListener gcpl = new CategoriesPopupListener();
				calcDisplay();
				new Popup_menu(this, listItems, gcpl, false, "Categories", wideDisplay).show();
				markChanged();
 	            
			} catch (Exception e) { handleException(e); }
		}	
		
    	/**
    	 * Returns the categories that have no parent among the other categories, space-separated
    	 * with a leading space. Callers trim the result. An empty category list gives " ".
    	 */
    	private String getTopCats() 
    	{
    		String topCats = " ";
    		try
			{
    			String catList = getCategories().trim();
    			if (catList.length() == 0) return " ";
    			String[] saCatList = catList.split(" ");
    			for (String cat : saCatList)
	    		{
    				if (!hasCatParent(cat, saCatList))
    				{
 	    			  topCats += cat + " ";		
    				}
	    		}
 			 } catch (Exception e) { handleException(e); }
    		return topCats;
    	}
		
    	
    	boolean hasCatParent(String tmpCat, String[] saCatList)
    	{
    		boolean rv = false;
    		String parents = null;
    		// Link type "1" gives the parents of tmpCat.
    		parents = getLinks(tmpCat, "1");
 			for (String cat : saCatList)
    		{
    			// Both sides of the ID are padded so that partial ID matches do not count.
    			if (parents.contains(" " + cat + " "))
    			{
    			  rv = true;
    			  break;
    			}
    		}
 			return rv;
    	}

	  	
		String getCategories()
		{
			// A single space is returned if the lookup fails, so callers can trim or search it
			// without a null check.
			String catStr = " ";
			try
			{
				DbSQL myDb = openDb();
				long catID = getOrCreateCategoryNodeId();
				myDb.findNode(catID);
				catStr = myDb.getLinksStr();
				closeDb(myDb);
			} catch (Exception e) { handleException(e); }
			return catStr;
		}

	
		void dialogSubCategories(final long catID)
		{
			try
			{		
				// Link type "3" gives the child nodes, which here are the sub-categories. When
				// there are none, the dialog falls back to the top-level category list.
				String subCategories = getLinks(catID, "3").trim();
				if (subCategories.length() == 0)
				{
				    Toast.makeText(getApplicationContext(), "No Sub-Categories",
	      				   Toast.LENGTH_SHORT).show();
				    String listStr = getTopCats().trim();
				    dialogCategories(listStr);
					return;  
				}	
				
     		
				AlertDialog.Builder catalogDialog = new AlertDialog.Builder(this);
			
				DbSQL myDb = openDb();
				myDb.findNode(catID);
			    String title = myDb.getTitle();
				catalogDialog.setTitle(title);
				 
				LinearLayout linearLayout = (LinearLayout)getLayoutInflater().
				       inflate(R.layout.catalog_dialog, null);			
						
				LinearLayout llCatalogDialog = (LinearLayout)linearLayout.
	  					 findViewById(R.id.llCatalogDialog);
						
	            llCatalogDialog.setBackgroundColor(Color.WHITE);
						
				LinearLayout catalogLinear = (LinearLayout)linearLayout.
						 findViewById(R.id.catalogLinearLayout);
		         
				
				//get child nodes of category Node
				 String[] aLinks = myDb.getLinks();
				 String[] aLinkTypes = myDb.getLinkTypes();
				 ArrayList<String> childLinks = new ArrayList<String>(); 
	
			 	 for (int i = 0; i< aLinkTypes.length; i++)
			 	 {
			 		 if (aLinkTypes[i].equals("3"))
			 		 {
			 			 childLinks.add(aLinks[i]);
			 		 }
			 	 }
			 	 
			 	 //copy ArrayList to an array
			 	 saFullClip = new String[childLinks.size()];
			 	 saFullClip = childLinks.toArray(saFullClip);
			 	 
			     alCheckBox = new ArrayList<CheckBox>();
				 
				 //get the category targets
		         String[] saTargetLinks = getLinks(currentID, "1").trim().split(" ");
		         
		         //build the catalog list
				 for( int i = 0; i < saFullClip.length; i++)
				 {
				  String subCatID = saFullClip[i];
				  myDb.findNode(saFullClip[i]);
		          title =  myDb.getTitle();
				  
				  LinearLayout llCatalog = (LinearLayout) getLayoutInflater().inflate(R.layout.paste_row, null);

			      CheckBox checkBox = (CheckBox)llCatalog.findViewById(R.id.checkBox1);
			      checkBox.setText(title);
			      checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
			    		  titleSize);
			      checkBox.setChecked(false);
			      for ( String sl: saTargetLinks)
			      {
			   	    if (subCatID.equals(sl))
			   	    {
			   	      checkBox.setChecked(true);
			   	      break;
			   	    }
			   	  }
			  
			      checkBox.setTextColor(Color.BLACK);
			      
			          TextView tvBody =  (TextView)llCatalog.findViewById(R.id.tvBody); 
			          tvBody.setMaxLines(MainActivity.maxLinesList);
			          tvBody.setText("");
			          String note = myDb.getNote();
			          note = removeHtmlAndWhiteSpace(note.trim());
			          int noteLen = note.length();
			          int maxLen = MainActivity.maxLinesList * 200;
			     	  if ((MainActivity.maxLinesList > 0) && (noteLen > 0))
				      {
			     		  if (noteLen > maxLen)
			     		  {
			     			 note = note.substring(0,maxLen);
			     		  }
				     	 tvBody.setText(note); 
				     	 tvBody.setTextColor(Color.rgb(80, 80, 80));
				     	 tvBody.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				        		  titleSize * .75f);
				      }

				     
				     alCheckBox.add(checkBox); 
				      
				      catalogLinear.addView(llCatalog);
				}
				closeDb(myDb);
					
		        catalogDialog.setView(linearLayout);
		        // "OK + NEXT" saves and then reopens the top-level categories so another category
		        // can be picked. "OK" only saves.
		        catalogDialog.setPositiveButton("OK + NEXT", new DialogInterface.OnClickListener() 
					   {
						    public void onClick(DialogInterface dialog, int whichButton) 
				    	    {
						    	try
				    			{     	
						    	  pasteCatLinks();
						    	  markChanged();
						    	  createTree();
						    	  String listStr = getTopCats().trim();
			      			      dialogCategories(listStr);
					            
				    			} catch (Exception e) {handleException(e);}
				    		  }
				        });
		        catalogDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() 
					   {
						    public void onClick(DialogInterface dialog, int whichButton) 
				    	    {
						    	try
				    			{     	
						    	   pasteCatLinks();
						    	   createTree();
				    			} catch (Exception e) {handleException(e);}
				    		  }
				        });
				 catalogDialog.show();
				 
			} catch (Exception e) { handleException(e); }
		}
			
}
