package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.util.ConfigReader;
import mellevex.util.Configuration;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Matching of orders (rows with MAINST&lt;0 in the study table) and
 * studies (rows with MAINST&gt;=0), for auto-correction and QC merge.
 * Folder copies (FOLDER&lt;&gt;'') are never matched.
 *
 * The criteria are read from $CONF/matching.cfg (or the given file) and
 * reloaded when the file changes. Format: one study table column name,
 * spelled as in the table (e.g. PID, ACCNO), per line; blank lines and
 * lines starting with # are ignored. A file holding anything else is
 * rejected as a whole and the previously loaded criteria stay.
 * <ul>
 * <li>An order and a study match if every listed column is non-empty and equal in both.</li>
 * <li>They almost match (QC merge candidates) if at least one listed column is non-empty and equal.</li>
 * </ul>
 * Without criteria (no file, empty file) nothing matches.
 */
public class Matching
{
   /**
    * Class that holds a representation of a matching.cfg.
    */
   private static class MatchingConfiguration implements Configuration
   {
      String[] m_columns = new String[0];

      public boolean load(File file)
      {
         try
         {
            IMEnv.debugLog("Matching::load() " + file.getAbsolutePath());
            List<String> columns = new ArrayList<String>();
            BufferedReader in = new BufferedReader(new FileReader(file));
            try
            {
               String line;
               while (null != (line = in.readLine()))
               {
                  line = line.trim();
                  if ("".equals(line) || line.startsWith("#"))
                     continue;
                  if (!line.matches("[A-Za-z0-9_]+"))
                  {
                     IMEnv.debugLog("Matching::load() invalid column name [" + line + "]");
                     return false;
                  }
                  columns.add(line);
               }
            }
            finally
            {
               in.close();
            }
            m_columns = columns.toArray(new String[0]);
            return true;
         }
         catch (Throwable exc)
         {
            IMEnv.debugLog("Matching::load() EXCEPTION " + exc.toString());
            return false;
         }
      }
   }

   private ConfigReader m_configReader;
   private StringBuffer m_debug = new StringBuffer();

   /**
    * Criteria from $CONF/matching.cfg.
    */
   public Matching()
   {
      this(IMEnv.getEnv("CONF") + "/matching.cfg");
   }

   /**
    * @param configFile file holding the matching criteria
    */
   public Matching(String configFile)
   {
      m_configReader = new ConfigReader(configFile)
      {
         protected Configuration createNewConfiguration()
         {
            return new MatchingConfiguration();
         }
      };
   }

   private String[] getColumns()
   {
      m_configReader.checkAndLoad();
      return ((MatchingConfiguration) m_configReader.getConfiguration()).m_columns;
   }

   private void debug(String msg, Syslog log)
   {
      m_debug.append(msg).append('\n');
      if (log != null)
         log.syslog(Syslog.LOG_DEBUG, "Matching: " + msg);
   }

   /**
    * @return the debug text of the last call
    */
   public String getDebug()
   {
      return m_debug.toString();
   }

   /**
    * Finds the rows of the given kind that match the given row on the criteria.
    *
    * @param row        attributes (column name to value) of an order or a study
    * @param studyTable the study table
    * @param kindClause "MAINST&lt;0" for orders, "MAINST&gt;=0" for studies
    * @param all        true: all criteria must be equal, false: at least one
    * @return the STYIUIDs, most equal criteria first; empty if the row has no usable value
    */
   private String[] find(Properties row, String studyTable, String kindClause, boolean all, Syslog log)
   throws SQLException
   {
      String[] columns = getColumns();
      List<String> used = new ArrayList<String>();
      for (int i = 0; i < columns.length; i++)
      {
         String value = row.getProperty(columns[i]);
         if (value != null && !"".equals(value.trim()))
            used.add(columns[i]);
         else if (all)
         {
            used.clear();
            break;
         }
      }
      if (used.isEmpty())
      {
         debug("no usable criteria for " + row.getProperty("STYIUID"), log);
         return new String[0];
      }

      String select = "";
      String where = "";
      for (String column : used)
      {
         select += "," + column;
         where += (all ? " AND " : " OR ") + column + "=?";
      }
      String query = "select STYIUID" + select + " from " + studyTable +
                     " where " + kindClause + " AND FOLDER='' AND STYIUID<>? AND (" +
                     where.substring(all ? 5 : 4) + ")";
      debug(query + " " + row.getProperty("STYIUID"), log);

      PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
      List<String> found = new ArrayList<String>();
      List<Integer> scores = new ArrayList<Integer>();
      try
      {
         ps.setString(1, row.getProperty("STYIUID", ""));
         for (int i = 0; i < used.size(); i++)
            ps.setString(i + 2, row.getProperty(used.get(i)));
         ResultSet rs = ps.executeQuery();
         while (rs.next())
         {
            int score = 0;
            for (String column : used)
               if (row.getProperty(column).trim().equalsIgnoreCase(String.valueOf(rs.getString(column)).trim()))
                  score++;
            // insert sorted by score, stable
            int pos = 0;
            while (pos < scores.size() && scores.get(pos) >= score)
               pos++;
            found.add(pos, rs.getString("STYIUID"));
            scores.add(pos, score);
         }
         rs.close();
      }
      finally
      {
         ps.close();
      }
      debug("found " + found, log);
      return found.toArray(new String[0]);
   }

   /**
    * @param study      attributes of a study (or order)
    * @param studyTable the study table
    * @param log        logger for debug output
    * @return the STYIUIDs of the orders matching the given study, or null if there are none
    */
   public String[] getMatchingOrders(Properties study, String studyTable, Syslog log)
   throws SQLException
   {
      m_debug.setLength(0);
      String[] orders = find(study, studyTable, "MAINST<0", true, log);
      return orders.length == 0 ? null : orders;
   }

   /**
    * @param orders     attributes of the orders
    * @param studyTable the study table
    * @param log        logger for debug output
    * @return the STYIUID of the only study that all given orders match, or null
    */
   public String getMatchingStudy(Properties[] orders, String studyTable, Syslog log)
   throws SQLException
   {
      m_debug.setLength(0);
      if (orders == null || orders.length == 0)
         return null;
      Set<String> studies = null;
      for (int i = 0; i < orders.length; i++)
      {
         Set<String> found = new LinkedHashSet<String>();
         for (String study : find(orders[i], studyTable, "MAINST>=0", true, log))
            found.add(study);
         if (studies == null)
            studies = found;
         else
            studies.retainAll(found);
      }
      debug("studies matching all orders: " + studies, log);
      return studies.size() == 1 ? studies.iterator().next() : null;
   }

   /**
    * Candidates for a manual QC merge: the studies (for an order) or orders
    * (for a study) that equal the given row on at least one criterion.
    *
    * @param row        attributes of an order or a study
    * @param studyTable the study table
    * @return the STYIUIDs, most equal criteria first
    */
   public String[] getAlmostMatchingStudies(Properties row, String studyTable)
   throws SQLException
   {
      m_debug.setLength(0);
      boolean isOrder = true;
      try
      {
         isOrder = Integer.parseInt(row.getProperty("MAINST", "-1").trim()) < 0;
      }
      catch (NumberFormatException e) {}
      return find(row, studyTable, isOrder ? "MAINST>=0" : "MAINST<0", false, null);
   }
}
