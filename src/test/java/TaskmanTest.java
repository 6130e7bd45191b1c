import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TaskmanTest
{
  @Test
  public void answersPing() throws Exception
  {
    TaskmanFixture.startTaskman();
    assertEquals("[OK]", TaskmanFixture.send("ping").toString());
  }
}
