/*
 * Writes one clickable document icon into a JSP page for a stored file. The SOP class, or else an
 * "SR" file-name prefix, picks the icon image and the title. The icon is emitted as an anchor
 * whose JavaScript calls FullWindow_ with the redirect host, the file name and a handle derived
 * from that name. The writer and host are fixed at construction and reused by each print call, and
 * every value is escaped for the context it lands in.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

public class QuickViewIconPrinter{

        String m_redirectHost;
        JspWriter m_out;
        public QuickViewIconPrinter( JspWriter out, String redirectHost ){
            m_out = out;
            m_redirectHost = redirectHost;
        }
        
        public void print( String fileName, String sopClass, String sopInstId, boolean display ) throws IOException{
            // The handle is the file name with dots turned into underscores, e.g. "a.b.dcm"
            // becomes "a_b_dcm".
            String whdl = fileName.replace('.', '_');
            String icon = "unknownDoc.gif";
            String fileTitle = "unrecognized file";
            // A trailing <BR> is added only when display is false, and the SR branch turns it off.
            boolean needslashbr = !display;
            // The first match wins, so the two environment-defined classes beat the fixed "RAW
            // data" UID, and all three beat the "SR" name prefix. A null sopClass throws here.
            if( sopClass.equals( IMEnv.getEnv("PBREPORT_SOPCLASS") ) ){
                fileTitle = "study info file";
                icon = "pbrDoc.gif";
            }else if( sopClass.equals( IMEnv.getEnv("PBDICTATION_SOPCLASS") ) ){
                fileTitle = "dictation file";
                icon = "dict.gif";
            }else if( sopClass.equals( "1.2.840.10008.5.1.4.1.1.66" ) ){
                fileTitle = "RAW data";
                icon = "rawDoc.gif";
            }else if(fileName.startsWith("SR")){
                fileTitle = "structured report file";
                icon = "srtDoc.gif";
                // Only structured reports show the instance id, e.g. "structured report file #42".
                if(sopInstId != null) fileTitle += " #"+sopInstId;
                needslashbr = false;
            }
            
                // Every interpolated value passes through jsString because it sits in a
                // single-quoted JavaScript string inside a double-quoted attribute.
                m_out.print( "<A href=\"JavaScript:FullWindow_( '"+jsString(m_redirectHost)+"', '"+jsString(fileName)+"', '0', '"+jsString(whdl)+"', '0', '0' );\" " );
                m_out.print("onMouseOver=\"window.status='"+jsString(fileTitle)+"'; return true;\">");
                m_out.println("<IMG src=\"art/"+icon+"\" width=24 height=32 alt=\""+htmlAttr(fileTitle)+"\" border=0></A>");
                if( needslashbr ) m_out.println( "<BR>" );
            
        }

        /** Encodes a value for use inside a quoted JavaScript string within an HTML attribute. */
        private static String jsString( String value ){
            String s = String.valueOf( value );
            StringBuilder sb = new StringBuilder( s.length() );
            for( int i = 0; i < s.length(); i++ ){
                char c = s.charAt( i );
                if( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ){
                    sb.append( c );
                }else if( c < 256 ){
                    sb.append( String.format( "\\x%02X", (int) c ) );
                }else{
                    sb.append( String.format( "\\u%04X", (int) c ) );
                }
            }
            return sb.toString();
        }

        /** Encodes a value for use inside a double-quoted HTML attribute. */
        private static String htmlAttr( String value ){
            String s = String.valueOf( value );
            StringBuilder sb = new StringBuilder( s.length() );
            for( int i = 0; i < s.length(); i++ ){
                char c = s.charAt( i );
                switch( c ){
                    // Both quote kinds are encoded, so the result also fits in a single-quoted
                    // attribute.
                    case '&': sb.append( "&amp;" ); break;
                    case '<': sb.append( "&lt;" ); break;
                    case '>': sb.append( "&gt;" ); break;
                    case '"': sb.append( "&quot;" ); break;
                    case '\'': sb.append( "&#39;" ); break;
                    default: sb.append( c );
                }
            }
            return sb.toString();
        }
    }
