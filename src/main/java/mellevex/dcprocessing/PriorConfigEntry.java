/*
 * Holds one prior-recall rule: a limit plus two tag-keyed sets of PriorFilter objects. Conditions
 * are checked with isUsableFor and test only the current study's values, deciding whether the rule
 * applies at all. Filters are checked with isMatching and compare each study value with the same
 * tag on a candidate prior. Both checks require every entry to pass, and each appends trace text
 * when given a message buffer. getDescription renders the limit, conditions and criteria as text.
 */
package mellevex.dcprocessing;

import mellevex.tables.Result;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Class to hold the value that represents a prior configuration.
 * This class holds a int that represents the amount of priors recalled
 * and Hashtables of filters and conditions.
 * These Filters are tested against the header value present in the study that is being
 * compared and recalled to.
 */
class PriorConfigEntry
{
   /**
    * A limit of -1 is shown as "all" by getDescription. Other values are stored without checks.
    */
   public PriorConfigEntry(int limit)
   {
      m_limit = limit;
      m_filters = new Hashtable();
      m_condition = new Hashtable();
   }
   
   
   public int getLimit()
   {
      return m_limit;
   }
   
   
   /**
    * Filters are keyed by tag, so adding a second filter for the same tag replaces the first.
    */
   public void addFilter(String dicomTag, String regExp, String attributes)
   {
      PriorFilter pf = new PriorFilter(dicomTag, regExp, attributes);
      m_filters.put(dicomTag, pf);
   }

   
   /**
    * Conditions are keyed by tag as well, so repeating a tag keeps only the last condition.
    */
   public void addCondition(String dicomTag, String regExp, String attributes)
   {
      PriorFilter pf = new PriorFilter(dicomTag, regExp, attributes);
      m_condition.put(dicomTag, pf);
   }
   
   
   /**
    * Returns true only if every filter accepts the pair of study and prior values. It stops at the
    * first failure, so later tags get no messages. With no filters it returns true. Hashtable
    * order is unspecified, so the trace order may differ from insertion order.
    */
   public boolean isMatching(Properties maindata, Result prior, StringBuffer messages)
   {
      Enumeration enumer = m_filters.keys();
      
      while (enumer.hasMoreElements())
      {
         String dicomTag = (String)enumer.nextElement();
         PriorFilter pf = (PriorFilter)m_filters.get(dicomTag);
         
         if (messages != null)
         {
            messages.append("   Match on " +
                            dicomTag + 
                            " Study value: [" + 
                            maindata.getProperty(dicomTag) + 
                            "]  Prior value: [" +
                            prior.getValue(dicomTag) + 
                            "]\n");
         }

         // The study value comes from the Properties and the prior value from the Result, each
         // looked up by the same tag.
         if (!pf.isMatching(maindata.getProperty(dicomTag),
                            prior.getValue(dicomTag),
                            messages))
         {
            return false;
         }
      }
      
      return true;
   }
   

   /**
    * Uses the same all-must-pass rule as isMatching, but over the conditions. An entry without
    * conditions is always usable.
    */
   public boolean isUsableFor(Properties maindata, StringBuffer messages)
   {
      Enumeration enumer = m_condition.keys();
      
      while (enumer.hasMoreElements())
      {
         String dicomTag = (String)enumer.nextElement();
         PriorFilter pf = (PriorFilter)m_condition.get(dicomTag);
         
         if (messages != null)
         {
            messages.append("   Check condition: " +
                            dicomTag + 
                            " Study value: [" + 
                            maindata.getProperty(dicomTag) + 
                            "]\n");
         }
         
         // Conditions see only the study: "" goes in the first argument and the study value in the
         // second.
         if (!pf.isMatching("", 
                            maindata.getProperty(dicomTag),
                            messages))
         {
            return false;
         }
      }
      
      return true;
   }
   
   

   /**
    * Return the limit, conditions and criteria for the PriorEntry.
    *
    * @return  String  user panel message
    */
   String getDescription()
   {
	   String desc = "Minimum matching priors to be retrieved: "; 
	   // -1 is rendered as "all"; any other limit is printed as a number.
	   if ( m_limit == -1 ) {
	   	desc += "all";
       } else {
         	desc += m_limit;
       }
       desc += "\nCondition(s):\n";

      PriorFilter pf = null;
      String dicomTag = null;

      Enumeration enumer = m_condition.keys();
      
      // Conditions
      while (enumer.hasMoreElements())
      {
         dicomTag = (String)enumer.nextElement();
         pf = (PriorFilter)m_condition.get(dicomTag);

         desc += " Colid: " + dicomTag + "\n   " + pf.getDescription() + "\n";;
      }

      desc += "Criteria:\n";
      enumer = m_filters.keys();
      
      while (enumer.hasMoreElements())
      {
         dicomTag = (String)enumer.nextElement();
         pf = (PriorFilter)m_filters.get(dicomTag);

         desc += " Colid: " + dicomTag + "\n   " + pf.getDescription() + "\n";;
      }

      return (desc);
   }


   /**
    * m_limit is the recall count, with -1 meaning all. The two tables map a tag string to its
    * PriorFilter.
    */
   int m_limit;
   Hashtable m_filters;
   Hashtable m_condition;
}
