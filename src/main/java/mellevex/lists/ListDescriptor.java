/*
 * Works out which list a request refers to, as a list type, an owner and a name, and records how
 * it was found as a set of bit flags in m_ilistState. The process methods take the type from the
 * index page or from a cList_ parameter. They then try, in order, a cFolder parameter, compound
 * list names, an explicit cList_N or cList parameter and a cFields marker, and finally fall back
 * to the first default list file found for the owner, the owner's group or @system. The private
 * setList methods split "owner/name" values, set the saved flag and read a compound list entry
 * from the list's own file. fillCompounds turns newline-separated names into saved child
 * descriptors. getFileName and the isState* checks read the flags that process leaves behind.
 */
package mellevex.lists;

import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.jsputil.FolderToolbox;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

//=============================================================================================================================
/**
 *  Bean object for a list
 *
 *    the list parameters of the request are resolved here
 *
 */
public class ListDescriptor
{

  /**
   * Zero means no flag is set; each other state is a distinct bit, OR-ed into m_ilistState.
   */
  public static final int DEFAULT_STATE   = 0;

  public static final int SAVED_STATE     = 1;

  public static final int CUSTOM_STATE    = 1<<1;

  public static final int FOLDER_STATE    = 1<<2;

  public static final int COMPOUND_STATE  = 1<<3;

  //this is used only together with SAVED_STATE
  //(aka: list is saved, but it should have been treated as DEFAULT_STATE)
  public static final int SAVEDDEFAULT_STATE    = 1<<4;



  /**
   * Bit set of the *_STATE flags, reset to DEFAULT_STATE at the start of each process(int, String,
   * IMRequest) call.
   */
  protected int            m_ilistState   = DEFAULT_STATE;

  /**
   * Stored even when negative, since process keeps the -1 that getListTypeFrom returns when no
   * list is found.
   */
  protected int            m_ilistType;

  protected String         m_slistName;

  protected String         m_slistOwner;

  /**
   * Set only when the list was read from a request parameter by setList(String, IMRequest,
   * String); otherwise stays null.
   */
  protected String         m_sparamName;

  /**
   * Parts of a compound list, each a descriptor in SAVED_STATE; fillCompounds clears and refills
   * this.
   */
  protected List<ListDescriptor>  m_lcompoundLists  = new ArrayList<ListDescriptor>();

//-----------------------------------------------------------------------------------------------------------------------------
  public ListDescriptor()
  {
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public ListDescriptor(int p_ilistType, String p_slistOwner, String p_slistName)
  {
    // Besides storing the values, this sets SAVED_STATE and may load compound parts from the
    // list's file.
    setList(p_ilistType, p_slistOwner, p_slistName);
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public int getState()
  {
    return m_ilistState;
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public int getListType()
  {
    return m_ilistType;
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public String getListName()
  {
    return m_slistName;
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public String getListOwner()
  {
    return m_slistOwner;
  }

//-----------------------------------------------------------------------------------------------------------------------------
/**
 *  Returns the name of the request parameter from which this list is originating
 */
  public String getListParameterName()
  {
    return m_sparamName;
  }

//-----------------------------------------------------------------------------------------------------------------------------
  private void setList(String p_sdefaultOwner, IMRequest p_req, String p_sparamName)
  {
    m_sparamName = p_sparamName;

    // A name without an underscore, such as "cList", keeps type 0; "cList_3" gives 3. A
    // non-numeric suffix throws NumberFormatException, which process catches.
    m_ilistType = 0;

    int l_i = p_sparamName.indexOf('_');

    if( l_i>-1 )
    {
      m_ilistType = Integer.parseInt(p_sparamName.substring(l_i+1));
    }

    String l_slistOwner = p_sdefaultOwner;

    // An "owner/name" value overrides the default owner; setList then splits any further slash, so
    // "a/b/c" ends with owner b and name c.
    String l_sVal = p_req.getVal(p_sparamName);

    l_i = l_sVal.indexOf('/');

    if( l_i != -1)
    {
      l_slistOwner = l_sVal.substring(0,l_i);

      l_sVal = l_sVal.substring(l_i+1);
    }

    setList(m_ilistType, l_slistOwner, l_sVal);
  }

//-----------------------------------------------------------------------------------------------------------------------------
/**
 *  p_slistName format: name or owner/name
 */
  private void setList(int p_ilistType, String p_slistOwner, String p_slistName)
  {
    m_ilistType  = p_ilistType;
    m_slistOwner = p_slistOwner;

    // A slash in the name overrides the passed owner: "alice/weekly" gives owner alice and name
    // weekly.
    int l_i = p_slistName.indexOf('/');
    if(l_i>-1)
    {
      m_slistOwner = p_slistName.substring(0,l_i);
      p_slistName  = p_slistName.substring(l_i+1);
    }
    m_slistName = p_slistName;
    // OR keeps flags already set, such as COMPOUND_STATE on a part being built by fillCompounds.
    m_ilistState |= SAVED_STATE;

    // SAVED_STATE is already set here, so getFileName yields the list file path. fillCompounds
    // marks each part COMPOUND before calling here, which stops parts from reading their own
    // compound lists.
    if( !isStateCompound() )
    {
      //look for compound list, don't wind-up with cyclic dependency...
      fillCompounds( new String[] {
                       IMProperties.readValueFromFile( getFileName(), "cCompoundLists" ) } );
    }
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public static int getListTypeFrom(IMRequest p_req)
  {
    return getListTypeFrom(p_req,null);
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public static int getListTypeFrom(IMRequest p_req, String p_sindexPage)
  {
    // Without an explicit page, the cIndexPage parameter is used, or the request URI if that is
    // absent.
    if(p_sindexPage==null)
    {
      p_sindexPage = p_req.getVal("cIndexPage", p_req.getRequestURI());
    }

    //check if index page has its own list type
    for(int i=0;i<GenericUserList.INDEXPAGES.length;i++)
    {
      // The position in INDEXPAGES is the list type; the first entry whose contains matches wins.
      if(GenericUserList.INDEXPAGES[i].contains(p_sindexPage))
      {
        return i;
      }
    }

    int l_itagType = -1;

    //search for a request parameter which denotes that list type
    for(Enumeration e = p_req.getParameterNames(); e.hasMoreElements();)
    { 
      String l_sName = (String)e.nextElement();

      if(!l_sName.startsWith("cList_"))
      {
        continue;
      }

      try
      {
        // For example "cList_2" gives 2; a name like "cList_x" fails to parse, is skipped, and the
        // search goes on with the next parameter.
        l_itagType = Integer.parseInt( l_sName.substring( "cList_".length() ) );
        break;
      }
      catch(Throwable tw)
      {
        l_itagType = -1;
      }
    }

    // -1 when no index page matched and no cList_<int> parameter was found.
    return l_itagType;
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public void process(String p_sdefaultOwner, IMRequest p_reg)
  {
    process(p_sdefaultOwner,p_reg,null);
  }

//-----------------------------------------------------------------------------------------------------------------------------
/**
 *  p_sindexPage    a specific index page used to identify the type of this list
 *                  if null then will use either request parameter "cIndexPage" or the request URI.
 */
  public void process(String p_sdefaultOwner, IMRequest p_reg, String p_sindexPage)
  {
    // -1 here reaches process(int, ...) and leaves the descriptor in DEFAULT_STATE.
    int l_itagType = getListTypeFrom(p_reg,p_sindexPage);

    process(l_itagType, p_sdefaultOwner, p_reg);
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public void process(int p_ilistType, String p_sdefaultOwner, IMRequest p_reg)
  {
    m_ilistType = p_ilistType;

    // On a negative type, name and owner keep whatever an earlier call left in them.
    m_ilistState = DEFAULT_STATE;

    //no list in the parameters, the system list should be processed
    if( p_ilistType<0 )
    {
      return;
    }

    //no default owner? take the session user
    String l_sdefaultOwner = p_sdefaultOwner;
    if( l_sdefaultOwner == null )
    {
      IMSession l_ing = p_reg.getSession();
      if(l_ing != null)
      {
        // The owner can stay null when there is no session.
        l_sdefaultOwner = l_ing.regID;
      }
    }

    //special hijacking of a folder list
    if(p_reg.exist("cFolder"))
    {
      // A folder parameter overrides everything else and sets no saved flag, so getFileName builds
      // the path from FolderToolbox.
      m_ilistState   = FOLDER_STATE;
      String  l_sVal = p_reg.getVal("cFolder");

      m_slistOwner = l_sdefaultOwner;

      int l_i = l_sVal.indexOf('/');
      if(l_i>-1)
      {
        m_slistOwner = l_sVal.substring(0,l_i);
        l_sVal       = l_sVal.substring(l_i+1);
      }

      m_slistName   = l_sVal;

      return;
    }

    //process these keys first!
    m_slistOwner = l_sdefaultOwner;
    // The owner must be set before this call, because fillCompounds gives each part m_slistOwner
    // and m_ilistType as its defaults.
    fillCompounds( p_reg.getVals("cCompoundLists") );

    //if this is a compound list, change the owner!
    if( isStateCompound() )
    {
      // The first part's owner becomes the default owner for the explicit and default-list lookups
      // below.
      l_sdefaultOwner = (m_lcompoundLists.get(0)).getListOwner();
    }

    //a specified list
    if( p_reg.exist("cList_"+p_ilistType) )
    {
      try
      {
        // A NumberFormatException is swallowed below, and resolution continues with the next
        // source.
        setList(l_sdefaultOwner, p_reg, "cList_" + p_ilistType);

        //return everytime one individual list is set
        return;
      }
      catch(NumberFormatException e){}
    }

    if(p_ilistType == 0)
    {
      // The plain cList parameter is honoured only for type 0; its name has no underscore, so the
      // type stays 0.
      if( p_reg.exist("cList") )
      {
        try
        {
          setList(l_sdefaultOwner, p_reg, "cList");

          //return everytime one individual list is set
          return;
        }
        catch(NumberFormatException e){}
      }
    }

    //checked as another step as above for the override list
    if( p_reg.exist("cFields") )
    {
      m_ilistState |= CUSTOM_STATE;
    }

    // A list with only COMPOUND_STATE set is not stopped here and goes on to the default-file
    // lookup.
    if( isStateCustom() || isStateFolder() || isStateSaved() )
    {
      return;
    }

    //fall back to the default list of the owner, then of the owner's group, then of the system

    String l_sgroup = IMAdminToolbox.getUserGroup(l_sdefaultOwner);

    // The first default file that exists wins, checked for the owner, then the group, then
    // @system. If none exists, the state stays DEFAULT or COMPOUND.
    if( (new File( GenericUserList.getListFileName(p_ilistType,
           l_sdefaultOwner, "default")
         ) ).exists() )
    {
      setList(p_ilistType, l_sdefaultOwner, "default");

      // SAVEDDEFAULT_STATE marks the list as found only through the fallback, which
      // isStateNewCompound relies on.
      m_ilistState |= SAVEDDEFAULT_STATE;
    }
    else if(     (l_sgroup != null)
         &&      (new File( GenericUserList.getListFileName(p_ilistType,
                  l_sgroup, "default")
                ) ).exists() )
    {
      setList(p_ilistType, l_sgroup, "default");

      m_ilistState |= SAVEDDEFAULT_STATE;
    }
    else if( (new File( GenericUserList.getListFileName(p_ilistType,
                "@system", "default")
              ) ).exists() )
    {
      setList(p_ilistType, "@system", "default");

      m_ilistState |= SAVEDDEFAULT_STATE;
    }
  }

//-----------------------------------------------------------------------------------------------------------------------------
  private void fillCompounds(String p_lsVal[])
  {
    if( (p_lsVal==null) || (p_lsVal.length == 0) )
    {
      return;
    }

    // Only the first element is checked, so a null or empty entry, as when the file has no
    // cCompoundLists value, keeps the existing parts and state.
    if(    (p_lsVal[0]==null)
        || (p_lsVal[0].length()==0) )
    {
      return;
    }

    m_lcompoundLists.clear();

    for(int i=0;i<p_lsVal.length;i++)
    {
      // One element may hold several names separated by newlines: "a\nb" gives two parts.
      StringTokenizer st = new StringTokenizer( p_lsVal[i], "\n" );

      while( st.hasMoreTokens() == true )
      {
        //take the compound list owner to be the same as the orig list owner
        //(nested compound lists of the parts are not resolved)
        ListDescriptor l_ld = new ListDescriptor();
        // COMPOUND_STATE here makes setList skip reading the part's own compound lists; it is
        // replaced by SAVED_STATE alone afterwards.
        l_ld.m_ilistState = COMPOUND_STATE;
        l_ld.setList( m_ilistType, m_slistOwner , st.nextToken() );
        l_ld.m_ilistState = SAVED_STATE;
        m_lcompoundLists.add( l_ld );
      }
    }

    // A value made only of newlines, such as "\n\n", yields no tokens and ends up in the debug
    // branch, with COMPOUND_STATE left unset.
    if( m_lcompoundLists.size() > 0 )
    {
      m_ilistState |= COMPOUND_STATE;
    }
    else
    {
      Helper.DEBUG("ListDescriptor.fillCompoundLists","lost lists");
      Helper.debugTrace();
    }
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public String getFileName()
  {
    // The folder state takes priority over the saved flag; for DEFAULT, or only CUSTOM or
    // COMPOUND, the result is null.
    if( isStateFolder() )
    {
      return FolderToolbox.getFolder(m_slistOwner,m_slistName)
         + "/default.rec";
    }
    else if( isStateSaved() )
    {
      return GenericUserList.getListFileName(m_ilistType,m_slistOwner,m_slistName);
    }

    return null;
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public List<ListDescriptor> getCompLists()
  {
    // Returns the field itself, so changes made by the caller affect this descriptor.
    return m_lcompoundLists;
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public boolean isStateDefault()
  {
    // True only when no flag at all is set.
    return m_ilistState == DEFAULT_STATE;
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public boolean isStateSaved()
  {
    return (m_ilistState & SAVED_STATE)>0;
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public boolean isStateCompound()
  {
    return (m_ilistState & COMPOUND_STATE)>0;
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public boolean isStateFolder()
  {
    return (m_ilistState & FOLDER_STATE)>0;
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public boolean isStateCustom()
  {
    return (m_ilistState & CUSTOM_STATE)>0;
  }

//-----------------------------------------------------------------------------------------------------------------------------
  public boolean isStateSavedDefault()
  {
    return (m_ilistState & SAVEDDEFAULT_STATE)>0;
  }

//-----------------------------------------------------------------------------------------------------------------------------
//returns true if this is a compound list that is not saved yet or only resolved from a default list
  public boolean isStateNewCompound()
  {
    // For example, COMPOUND|SAVED|SAVEDDEFAULT (8+1+16=25) is true, while COMPOUND|SAVED (9) is
    // false.
    return isStateCompound() && (!isStateSaved() || isStateSavedDefault());
  }

//-----------------------------------------------------------------------------------------------------------------------------
  @Override
  public String toString()
  {
    StringBuffer l_sb = new StringBuffer("ListDescriptor(");
    l_sb.append("listState="   + m_ilistState);
    l_sb.append(", listType="  + m_ilistType);
    l_sb.append(", listName="  + m_slistName);
    l_sb.append(", listOwner=" + m_slistOwner);
    l_sb.append(", paramName=" + m_sparamName);
    l_sb.append(", compLists=" + Helper.toString(m_lcompoundLists));
    l_sb.append(")");

    return l_sb.toString();
  }
}
