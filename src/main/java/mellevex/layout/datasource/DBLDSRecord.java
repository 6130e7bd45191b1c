/*
 * Holds one table row as an in-memory record in a tree of joined records, keeping each field's old
 * and new value, and moves that tree between the database, an HTTP form and back. A record is
 * built for a table of a DBLDSEntry container, then filled by initFromDB, which recursively loads
 * the child rows of every joined table, or by initFromRequest, and written by saveToDB, which
 * walks the tree parent first. Row IDs starting with "new" mark rows not yet in the database;
 * createInDB swaps them for generated keys, and setID pushes the new key into the linking fields
 * of the parent and the children. The container is told of every ID change through updateID and
 * removeRecord.
 */
package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class DBLDSRecord implements Serializable
{private static final long serialVersionUID = 1L;
 /**
  * Table name, the field ID of its key field, and that field's database column name.
  */
 public String m_stable,
               m_sIDfieldDbName,
               m_sIDfield;
        /**
         * Set only for records already in the database; saveToDB then deletes the row instead of
         * writing it.
         */
        public boolean m_bisDeleted=false ;
 /**
  * Each value array is {old, new}; setValue(String, String) stores the same string twice, so the
  * field counts as unchanged.
  */
 private Map<String,String[]> content; //from field id to old and new values
 public String m_srowID;
 DBLDSEntry  m_container;
 DBLDSRecord m_parent;
 /**
  * Keyed by every joined table name of this table, each with its own list; a table outside that
  * set gets null from get, so addChild and removeChild need a joined table.
  */
 Map<String, List<DBLDSRecord>> m_children   = null;
 /**
  * Children flagged deleted, kept so saveToDB can still remove their rows.
  */
 Map<String, List<DBLDSRecord>> 
   m_deletedChildren;

 public DBLDSRecord(String stable, DBLDSEntry container)
 { m_stable        = stable;
   m_sIDfield      = container.m_dataSource.getJoinDataSource(stable).getIDField();
   m_sIDfieldDbName= IMFieldManager.staticGetDbName(m_sIDfield);
   content           = new HashMap<String,String[]> ();
   m_children        = new HashMap<String, List<DBLDSRecord>>();
   m_deletedChildren = new HashMap<String, List<DBLDSRecord>>();
   // Pre-creating an empty list per joined table lets the other methods index these maps without
   // null checks.
   for(String tableName:container.m_dataSource.getJoinDataSource(stable).getJoinedTableNames())
   { m_children.put(tableName,new ArrayList<DBLDSRecord>());
     m_deletedChildren.put(tableName,new ArrayList<DBLDSRecord>());
   }
   m_container      = container;
   // Gives the record a fresh container-generated ID and empty content.
   initBlanc();
 }

 public void setParent(DBLDSRecord parent)
 {m_parent = parent;
 }

  public void addChild(DBLDSRecord child)
  { if (! m_children.get(child.m_stable).contains(child))
    { child.setParent(this);
      m_children.get(child.m_stable).add(child); 
    }
  }
 public void setDeleted()
 {if (m_srowID.startsWith("new"))
  {m_container.removeRecord(m_stable,m_srowID);
  }
  else
  { m_bisDeleted = true;
 
    if (m_parent!=null)
    {m_parent.putToDeleted(this);
    }
    List<DBLDSRecord>         v;

    for (String stable:m_container.m_dataSource.getJoinDataSource(m_stable).getJoinedTableNames())
    { // children move themselves out of m_children while being deleted
      // A copy is needed because each child's setDeleted calls putToDeleted on this record, which
      // removes the child from the live list and would skip elements during the loop.
      v = new ArrayList<DBLDSRecord>(m_children.get(stable));

      for (int i = 0; i < v.size(); i++)
      { ((DBLDSRecord) v.get(i)).setDeleted();
      }
    }
  }
 }

  public void removeChild(DBLDSRecord child){ m_children.get(child.m_stable).remove(child); }
  public void putToDeleted(DBLDSRecord child)
  { removeChild(child);
    m_deletedChildren.get(child.m_stable).add(child);
  }
 /**
  * Returns this record plus all descendants in the live child lists, and also those in the deleted
  * lists when withDeleted is true.
  */
 public Set<DBLDSRecord> getSubTreeRecs(boolean withDeleted)
    { Set<DBLDSRecord>   ret     = new HashSet<DBLDSRecord>();
        ret.add(this);
        List<DBLDSRecord> v;
        for(String stable:m_container.m_dataSource.getJoinDataSource(m_stable).getJoinedTableNames())
        { v = m_children.get(stable);
	      for (int i = 0; i < v.size(); i++)
	        { ret.addAll( v.get(i).getSubTreeRecs(withDeleted));
 	        }
	      if(withDeleted)
          { v = m_deletedChildren.get(stable);
	        for (int i = 0; i < v.size(); i++)
	        { ret.addAll(v.get(i).getSubTreeRecs(withDeleted));
 	        }
	     }
         
	  }
      return ret;
  }
  
 public List<DBLDSRecord> getChildList(String stable)
  {return m_children.get(stable); 
  }

 public void initBlanc()
 { content.clear();
   m_srowID = m_container.generateUniqueID();
 }

 /**
  * Replaces the content with the stored row for rowID and reports the ID change to the container
  * before querying.
  */
 public void initFromDB(String rowID) throws SQLException
 { String                      sfieldID;
   content.clear();
   String last_sID = m_srowID;
   m_srowID = rowID;
   m_container.updateID(m_stable, last_sID,m_srowID);
   // Char key columns get the ID in single quotes, numeric ones get it bare.
   String j  = IMFieldManager.staticIsChar(this.m_sIDfield)?"'":"";
   StringBuffer repBuf = new StringBuffer("select * from "+this.m_stable+
                                      ((m_sIDfield==null)?"":(" where "+IMFieldManager.staticGetDbName(this.m_sIDfield)+"="+j+rowID+j)));
   Statement                     st  = IMEnv.getDB().createStatement(),
                                 st1 = null;
   boolean                       found = false;
   try
   { st1 = IMEnv.getDB().createStatement();
     ResultSet                   res = st.executeQuery(repBuf.toString()),
                                 res1= st1.executeQuery("select COLID from "+IMEnv.getEnv("TABLESTBL")+" where TABLENAME='"+m_stable+"'");
     if (res.first())
     { found = true;
       while(res1.next())
       { sfieldID = res1.getString("COLID");
         String value=IMType.getValueFromRS(res,IMFieldManager.staticGetDbName(sfieldID));
         // Null column values are left out, so getCurrentValue returns the caller's default for
         // them.
         if(value!=null)
         this.setValue(sfieldID,value);
       }
     }
   }
   finally
   { if (st1!=null) st1.close();
     st.close();
   }
   // Children load only when the row exists; a missing row leaves this record empty with its new
   // ID.
   if (found) collectChildrenFromDB();
 }

  public void setValue(String sfieldID, String sval)
  { content.put(sfieldID, new String[] {sval, sval});
  }
 public void setValue(String sfieldID, String[] svalues)
  { content.put(sfieldID, svalues);
  }

 private void collectChildrenFromDB() throws SQLException
 { DBLDSRecord                 child;
   ResultSet                   res;
   String                      cID,
                               sDbName;
   for(String table:m_container.m_dataSource.getJoinDataSource(m_stable).getJoinedTableNames())
   { m_children.get(table).clear();
     sDbName = IMFieldManager.staticGetDbName(m_container.m_dataSource.getJoinDataSource(table).getIDField());
     Statement st = IMEnv.getDB().createStatement();
     try
     { res     = st.executeQuery("select "+sDbName+" from "+this.m_stable+" natural join "+table+" where "+
                                                             m_sIDfieldDbName+"='"+m_srowID+"'");
       while(res.next())
       { cID    = res.getString(sDbName);
         child = m_container.addRecord(table,this);
         child.initFromDB(cID);
       }
     }
     finally
     { st.close();
     }
  }
 }





  public void initFromRequest(IMRequest request)
  { Set<FieldInstancePointer> fips = new HashSet<FieldInstancePointer>();
    FieldInstancePointer fip;
    for (Enumeration e = request.getParameterNames(); e.hasMoreElements(); )
    { fip = DBLayoutDataSource.decomposeFormInputName((String) e.nextElement());
      if (fip != null   &&
          m_stable.equals(fip.m_stable)  &&
          m_srowID.equals(fip.m_srowID)
          )
        fips.add(fip);
    }
    IMType        type;
    String        oldV;
    for (FieldInstancePointer fp : fips)
    { type  = IMType.getTypeForColid(fp.m_sfieldID);
      String oname=DBLayoutDataSource.composeFormInputName(fp);
      oldV = IMType.convertOldValue(request.getHttpRequest(),oname);
      // If the form sent no old value, the stored old value is kept; with no stored entry the
      // exception is swallowed and old stays null.
      if (oldV==null)
      {try{oldV=content.get(fp.m_sfieldID)[0];}catch(Throwable e){;}
      }
      try{ String newV  = type.convertNewValue(request.getHttpRequest(),oname);
           content.put(fp.m_sfieldID, new String[] {oldV, newV});
      }
      catch(IMException e)
      { Helper.DEBUG("DBLDSRecord.initFromRequest",Helper.throwable2String(e));
      }
    }

//for one-to-many relations
    for (String stable:m_container.m_dataSource.getJoinDataSource(m_stable).getJoinedTableNames())
    { List<DBLDSRecord> v = m_children.get(stable);
      // Children are updated from the same request before their membership is rechecked below.
      for (int i = 0; i < v.size(); i++)
      { ((DBLDSRecord) v.get(i)).initFromRequest(request);
      }
      String idField = m_container.m_dataSource.getJoinDataSource(stable).getIDField(); //-> id for tabl children
      // When a child table's key is not editable in the form, the set of children is rebuilt from
      // the database using this record's new values.
      if (!m_container.m_dataSource.isEditable(stable,idField))
      {Helper.DEBUG("DBLDSRecord.initFromRequest","adjusting non-editable records in "+stable);
       // A temporary data source holding just this row, joined to the child table, yields the
       // child keys that the new values select.
       DBLayoutDataSource  tds = new DBLayoutDataSource(this.m_container.m_dataSource.getSession(), null, this.m_stable,
                                      m_container.m_dataSource.getJoinDataSource(m_stable).getIDField(), null) ;
       Properties       rec    = new Properties ();
       for (String k:content.keySet()) rec.setProperty(k,(content.get(k))[1]);
       tds.setRow (m_srowID,rec);
       tds.addJoinTable(m_stable, stable, idField);

       Set<String>  SubrowIDs =new HashSet<String>() ;
          SubrowIDs.addAll( Arrays.asList(tds.getAllValues(idField)))  ;
       Helper.DEBUG("DBLDSRecord.initFromRequest","connecting IDs are: "+Helper.toString(SubrowIDs));
       // Children with a selected key stay and their key leaves the set; others are removed
       // without being marked deleted, so saveToDB neither writes nor deletes them. Since
       // removeChild shrinks the same list, i-- revisits the index: with [A,B,C] and set {B}, A
       // and C go, B stays, and the set ends empty.
       for(int i=0;i<v.size();i++)
       { if(SubrowIDs.contains(v.get(i).m_srowID)) {Helper.DEBUG("DBLDSRecord.initFromRequest","keeping ID: "+v.get(i).m_srowID);SubrowIDs.remove(v.get(i).m_srowID);}
         else {Helper.DEBUG("DBLDSRecord.initFromRequest","removing ID: "+v.get(i).m_srowID);removeChild((DBLDSRecord) v.get(i));i--;}
       }
       // Keys still in the set have no record yet, so a bare child is created holding only its key
       // field.
       for(String id:SubrowIDs)
       {   DBLDSRecord ch=new DBLDSRecord(stable,m_container);
           ch.m_srowID=id;
           Helper.DEBUG("DBLDSRecord.initFromRequest","adding ID: "+ch.m_srowID);
           ch.content.put(idField,new String[]{ch.m_srowID,ch.m_srowID});
           this.addChild(ch);

       }
      }

   }


  }

 /**
  * Writes the new value of every field except the key field, whether or not it changed.
  */
 private void updateInDB() throws SQLException
 {StringBuffer     buf  = new StringBuffer();

  for (String  fieldID:content.keySet())
  {if (m_sIDfield.equals(fieldID)) continue;
    String fieldDbName=IMFieldManager.staticGetDbName(fieldID);
    String newValue = (String)(content.get(fieldID))[1];
    // An empty new value is skipped for non-char fields, so their column keeps its stored value.
    if(!IMFieldManager.staticIsChar(fieldID) && (newValue.length()==0)) continue;
    if(fieldDbName.indexOf(",")<0)
     {buf.append(", " + IMFieldManager.staticGetDbName(fieldID) + "='" +
               Helper.sqlEncode((String)(content.get(fieldID))[1]) + "'");

    }
    else
    {IMStringTokenizer tkn=new IMStringTokenizer(fieldDbName,',');
     IMStringTokenizer tkn1=new IMStringTokenizer((String)(content.get(fieldID))[1],'_');
     while (tkn.hasMoreTokens())
       {   String nvl="";
           if(tkn1.hasMoreTokens())
           {nvl=tkn1.nextToken(); }
           buf.append(", " + tkn.nextToken() + "='" +Helper.sqlEncode(nvl) + "'");
                        }
     }
    }

  // With no columns to write, no SQL is run.
  if (buf.length()==0) return;
  String j  = IMFieldManager.staticIsChar(m_sIDfield)?"'":"";
  // substring(1) drops the leading comma of the first ", col='v'" pair.
  String sqla = "update " + m_stable + " set" + (buf.substring(1)) + " where " +
             this.m_sIDfieldDbName + "=" + j  +this.m_srowID  + j;
  Helper.DEBUG("DBLDSRecord.updateInDB", "SQL update=" + sqla);

  try{IMEnv.getDB().createStatement().executeUpdate(sqla);}
  catch(Throwable e){throw new RuntimeException(e.getMessage()+"   "+sqla);}

 }

  /**
   * Inserts only fields with a non-empty new value; the key column is left to the database.
   */
  private void createInDB() throws SQLException
  { StringBuffer    colIDs  = new StringBuffer(content.size() * 10),
      values  = new StringBuffer(content.size() * 15);
    for (String sfieldID:content.keySet())
    { if (m_sIDfield.equals(sfieldID)) continue;
      String fieldDbName=IMFieldManager.staticGetDbName(sfieldID);
      String newValue = (String)(content.get(sfieldID))[1];
      if(newValue!=null && newValue.length()>0)
      { if(fieldDbName.indexOf(",")<0)
        { colIDs.append("," + fieldDbName);
          values.append(",'" + Helper.sqlEncode(newValue) + "'");
        }
        else
        { IMStringTokenizer tkn=new IMStringTokenizer(fieldDbName,',');
          IMStringTokenizer tkn1=new IMStringTokenizer((String)(content.get(sfieldID))[1],'_');
          // Unlike updateInDB, pairs stop at the shorter of the column and value lists, so extra
          // columns are left out.
          while (tkn.hasMoreTokens()&& tkn1.hasMoreTokens())
          { colIDs.append("," +tkn.nextToken());
            values.append(",'" + Helper.sqlEncode(tkn1.nextToken()) + "'");
          }

          }
      }
    }
    String    colIDsS = colIDs.toString();
    if( colIDs.length()>0) colIDsS=colIDs.substring(1);
    String  valuesS = values.toString();
    if( values.length()>0) valuesS=values.substring(1);
    String sqla    = "insert into "+this.m_stable+" ("+colIDsS+") values ("+valuesS+")";
    Statement st =IMEnv.getDB().createStatement(); 
    Helper.DEBUG("DBLDSRecord.createInDB","calling "+sqla);    
   // The second argument 1 equals Statement.RETURN_GENERATED_KEYS, so the key read below is the
   // one the database generated.
   st.executeUpdate(sqla,1);
 
   ResultSet keys=st.getGeneratedKeys();
   keys.next();
   String last_sID=m_srowID;
   m_srowID = ""+keys.getInt(1);
   keys.close();
 
    // Links both rows in the database: the parent gets this key in this table's key column and
    // this row gets the parent's key. saveToDB saves parents first, so the parent already has a
    // real ID here.
    if (m_parent!=null)
    {m_parent.tryUpdatingIDs (m_sIDfieldDbName,m_srowID);
     tryUpdatingIDs(m_parent.m_sIDfieldDbName,m_parent.m_srowID); 
    } 
    m_container.updateID(m_stable, last_sID,m_srowID);
    setID(m_srowID);
   
  }

       /**
        * Copies the new key into every field sharing the key's column name, in the parent and in
        * children of the tables that field belongs to, so in-memory links follow the key.
        */
       public void setID(String newID)
       { m_srowID=newID;
         this.setValue(this.m_sIDfield, m_srowID);
         for (String colID: IMBaseFieldManager.getColidsForDBName(m_sIDfieldDbName))
         { for (String tabl: IMBaseFieldManager.staticGetTableNames(colID))
           { if (tabl.equals(m_stable))   continue;
             if (m_parent!=null && tabl.equals(m_parent.m_stable))   m_parent.setValue(colID, m_srowID);
             List<DBLDSRecord> l  = this.getChildList(tabl);
             if(l!=null)
             {for(int i=0;i<l.size();i++)
              { l.get(i).setValue(colID, m_srowID);
              }
             }
           }
          }

       }
	
         /**
          * Gives this record and, recursively, its children in editable tables fresh container
          * IDs, which makes them look unsaved to saveToDB.
          */
         void  resetIDs()
         { setID(m_container.generateUniqueID());
           for (String stable: m_children.keySet())
           { if (!m_container.m_dataSource.isEditable(stable, null))   continue;
              List<DBLDSRecord> l  = this.getChildList(stable);
              for(int i=0;i<l.size();i++) ((DBLDSRecord)l.get(i)).resetIDs();
           }
         }
  private void removeFromDB() throws SQLException
  { if (m_srowID.startsWith("new"))  return;
    String sqla    = "delete from "+m_stable+" where "+this.m_sIDfieldDbName+"='"+m_srowID+"'";
    IMEnv.getDB().createStatement().executeUpdate(sqla);
  }

 /**
  * A record in a non-editable table is skipped together with its whole subtree.
  */
 public void saveToDB(DBLayoutDataSource  ds) throws SQLException
    {if (!ds.isEditable(m_stable,""))  return;
     if (m_bisDeleted )  removeFromDB();
     else
     { if(m_srowID.startsWith("new")) createInDB();
       else updateInDB();
     }
     List<DBLDSRecord> v;

     // Children are saved after their parent so new parents have database keys before children
     // link to them; deleted children are saved too, which deletes their rows.
     for (String table:m_container.m_dataSource.getJoinDataSource(m_stable).getJoinedTableNames())
     { v = m_children.get(table);

       for (int i = 0; i < v.size(); i++)
       { ((DBLDSRecord) v.get(i)).saveToDB(ds);
       }
       v = m_deletedChildren.get(table);

       for (int i = 0; i < v.size(); i++)
       {  ((DBLDSRecord) v.get(i)).saveToDB(ds);
       }
     }
      // Only the topmost record of a deleted subtree is removed from the container.
      if(m_bisDeleted && ((m_parent==null)||(!m_parent.m_bisDeleted)))
     {m_container.removeRecord(m_stable,m_srowID);
     }
  }
   /**
    * Rows not yet in the database are skipped; SQL failures are only logged.
    */
   protected void tryUpdatingIDs (String pname,String pvalue)
    { if (m_srowID.startsWith("new"))  return;
      String sqla="update "+m_stable+" set "+pname+"='"+pvalue+"' where "+
                          m_sIDfieldDbName+"='"+m_srowID+"'";

      Statement st = null;
      try {
        st = IMEnv.getDB().createStatement();
        st.executeUpdate(sqla);
        Helper.DEBUG("DBLDSRecord.tryUpdatingIDs","successful update="+sqla);

      }
      catch (SQLException e) {Helper.DEBUG("DBLDSRecord.tryUpdatingIDs","failed update="+sqla);}
    }

 public String getCurrentValue(String fieldID, String deflt)
 { if (m_sIDfield.equals(fieldID)) return m_srowID;
   String[] v=content.get(fieldID);
   if (v==null)  return deflt;
   return v[1];
 }

       public String getOldValue(String fieldID, String deflt)
       { if (m_sIDfield.equals(fieldID)) return m_srowID;
         String[] v = content.get(fieldID);
         if (v==null)  return deflt;
         return v[0];
       }

}
