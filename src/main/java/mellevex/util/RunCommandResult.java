package mellevex.util;

/**
 * Result of an external command run by Helper.runCommandEx:
 * exit status, standard output and standard error.
 */
public class RunCommandResult {

  private int m_exitCode;
  private String m_output;
  private String m_error;

  public RunCommandResult(int exitCode, String output, String error) {
    m_exitCode = exitCode;
    m_output = output;
    m_error = error;
  }

  public int getExitCode() {
    return m_exitCode;
  }

  public String getOutput() {
    return m_output;
  }

  public String getError() {
    return m_error;
  }

  /**
   * Output and error are printed in brackets, so empty or whitespace-only streams stay visible.
   */
  public String toString() {
    return "exitCode=" + m_exitCode + " output=[" + m_output + "] error=[" + m_error + "]";
  }
}
