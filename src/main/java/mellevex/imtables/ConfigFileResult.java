/*
 * Serves the lines of a named config list as single-column table rows, with one value per row
 * under the column id. Each config name and path pair is loaded once into a static shared cache of
 * CacheElement objects, which offer unsorted, case-sensitive sorted and case-insensitive sorted
 * views. generateResult picks one view and narrows it, either by prefix through binary search or
 * by a table filter, and may reverse it for a descending sort. nextRow then walks the chosen array
 * with a pointer that starts at -1, and getFieldValue reads the entry under it.
 */
package mellevex.imtables;

import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.types.IMType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigFileResult
        extends Result
{
   /**
    * m_scolid is the only field name getFieldValue answers for.
    */
   private String m_sconfigName, m_sprefix, m_scolid;
   /**
    * -1 means before the first row, so nextRow must be called once before a value can be read.
    */
   private int m_ipointer = -1;
   private boolean m_bdontSort = false, m_bcaseInsensitive = false;
   private String m_sdefaultPath, m_suserPath;

   /**
    * Shared by all instances, and every access goes through a synchronized block on this map.
    */
   private static Map<String, CacheElement> CONFCACHE = new HashMap<String, CacheElement>();
   String[] m_lresult;


   private String[] getFromCache(String sconfig, boolean nosort,
                                 boolean icase)
   {
      // The key joins the name and both paths, so the same config read from other paths gets its
      // own entry, and null paths appear as "null".
      String skey = sconfig + "|" + m_sdefaultPath + "|" + m_suserPath;
      synchronized (CONFCACHE)
      {
         if (!CONFCACHE.containsKey(skey))
            CONFCACHE.put(skey, new CacheElement(sconfig, m_sdefaultPath, m_suserPath));
         // nosort takes precedence over icase.
         if (nosort)
            return CONFCACHE.get(skey).getUSContent();
         else if (icase)
            return CONFCACHE.get(skey).getCIContent();
         else
            return CONFCACHE.get(skey).getCSContent();
      }
   }

   public String[] getFromCachePref(String sconfig, String sprefix, boolean bcaseInsensitive)
   {
      String[] lresult = getFromCache(sconfig, false, bcaseInsensitive);
      if (lresult == null) return new String[0];
      if (sprefix == null || sprefix.length() == 0) return lresult;

      // binarySearch returns the index when found, else -(insertion point)-1, so the next line
      // turns a miss into the first entry not less than the prefix.
      int ifirst = bcaseInsensitive ? Arrays.binarySearch(lresult, sprefix, CacheElement.COMPARATORIC) :
                   Arrays.binarySearch(lresult, sprefix);

      if (ifirst < 0) ifirst = Math.abs(ifirst + 1);

      // Raising the last char by one gives the smallest string past every string with this prefix.
      // For example, "ab" gives "ac", and for sorted ["aa","ab","abx","ac"] ifirst is 1, ilast is
      // 3, and the result is ["ab","abx"].
      String scap = sprefix.substring(0, sprefix.length() - 1) + (char)(sprefix.charAt(sprefix.length() - 1)+1);

      int ilast = bcaseInsensitive ? Arrays.binarySearch(lresult, scap, CacheElement.COMPARATORIC) :
                  Arrays.binarySearch(lresult, scap);

      if (ilast < 0) ilast = Math.abs(ilast + 1);
      String[] sret = new String[ilast - ifirst];
      for (int i = ifirst; i < ilast; i++)
         sret[i - ifirst] = lresult[i];
      return sret;
   }

   private String[]  getFromCache(String sconfig, String sfilter, boolean nosort,
                                  boolean icase)
   {
      String[] lorigres = getFromCache(sconfig, nosort, icase);
      // With no filter, the cached array itself is returned rather than a copy.
      if (sfilter == null || sfilter.length() == 0)
         return lorigres;
      List lunnamed = new ArrayList();
      // Keeps only the entries for which the type for "" reports a match against the filter.
      IMType imt = IMType.getTypeFor("");
      for (int i = 0; i < lorigres.length; i++)
         if (imt.isMatching(sfilter, lorigres[i], false))
            lunnamed.add(lorigres[i]);
      return (String[]) lunnamed.toArray(new String[0]);
   }


   public ConfigFileResult(String sconfig, String sprefix)
   {
      // The config name doubles as the column id, and the list file is the name plus ".lst",
      // sorted case-sensitively with no paths.
      this(sconfig, sconfig + ".lst", sprefix, false, false, null, null);
   }

   public ConfigFileResult(String sconfig, String sdefaultPath, String suserPath)
   {
      // An empty prefix with dontSort true sends generateResult down the unsorted branch.
      this("", sconfig, "", true, false, sdefaultPath, suserPath);
   }

   public ConfigFileResult(String scolid, String sconfig, String sprefix, boolean bdontSort, boolean bcaseInsensitive)
   {
      this(scolid, sconfig, sprefix, bdontSort, bcaseInsensitive, null, null);
   }

   public ConfigFileResult(String scolid, String sconfig, String sprefix, boolean bdontSort, boolean bcaseInsensitive,
                           String sdefaultPath, String suserPath)
   {
      super(null, null, null);

      m_sconfigName = sconfig;
      m_sprefix = sprefix;
      m_scolid = scolid;
      m_bdontSort = bdontSort;
      m_bcaseInsensitive = bcaseInsensitive;
      m_sdefaultPath = sdefaultPath;
      m_suserPath = suserPath;
   }

   public ConfigFileResult(String sconfig, TableParams params)
   {
      this(sconfig, sconfig + ".lst", params);
   }

   public ConfigFileResult(String scolid, String sconfig, TableParams params)
   {
      // m_sprefix stays null, so rows come from the filter-and-sort branch, sorted
      // case-sensitively.
      super(IMBaseFieldManager.DEFAULTFIELDMANAGER, params, null);

      m_sconfigName = sconfig;
      m_scolid = scolid;
   }

   @Override
   public int countAll()
   {
      if (!m_hasResult) generateResult();
      return m_lresult.length;
   }

   @Override  
   protected boolean generateResult()
   {
      if (m_sprefix == null || m_bdontSort)
      {
         // The filter for this column is looked up by column id in the table params' filters.
         m_lresult = this.getFromCache(m_sconfigName, m_tableParams == null? null : m_tableParams.getFilters().getProperty(m_scolid), m_bdontSort, m_bcaseInsensitive);
         if (m_bdontSort)
            return true;

         String[] lsorts = m_tableParams == null ? null : m_tableParams.getSort();
         // A first sort key of "d_" plus the column id asks for descending order.
         if (lsorts != null && lsorts.length > 0 && ("d_" + m_scolid).equals(lsorts[0]))
         {
            // The array is cloned before reversing because it belongs to the shared cache, and
            // reversing it in place would change it for every other user.
            m_lresult = m_lresult.clone();
            for (int i = 0; i < m_lresult.length/2; i++)
            {
               String sobj = m_lresult[i];
               m_lresult[i] = m_lresult[m_lresult.length - i - 1];
               m_lresult[m_lresult.length - i - 1] = sobj;
            }
         }
      }
      else
         m_lresult = this.getFromCachePref(m_sconfigName, m_sprefix, m_bcaseInsensitive);

      return true;
   }

   @Override    
   protected String getFieldValue(String sfield, String sdefaultValue)
   {
      try
      {
         // Any other field gets the default.
         if (!m_scolid.equals(sfield)) return sdefaultValue;
         return m_lresult[m_ipointer];
      }
      catch (ArrayIndexOutOfBoundsException iaoobe)
      {
         // Reached before the first nextRow, when the pointer is -1, or past the last row.
         return sdefaultValue;
      }
   }

   @Override    
   protected String [] getFieldValues(String sfield)
   {
      // Always returns a one-element array, which holds null when no value applies.
      return new String[] { getFieldValue(sfield, null) };
   }

   @Override  
   protected boolean nextRow()
   {
      m_ipointer++;
      // Relies on m_lresult having been produced already.
      return (m_ipointer < m_lresult.length);
   }
}
