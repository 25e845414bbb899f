/*
 * Holds an immutable pair of strings; SecUtil.constructPropURL uses one as the name and value of a
 * query parameter.
 */
package oracle.sysman.eml.sec.util;

public class StrPair
{
  private String m_str1;
  private String m_str2;

  public StrPair(String str1, String str2) { m_str1 = str1; m_str2 = str2; }

  /**
   * The argument must be a StrPair or the cast throws ClassCastException. A pair with a null field
   * is not equal even to itself.
   */
  public boolean equals(Object obj) 
  {
    if (obj != null)
    {
      String str1 = ((StrPair)obj).getStr1();
      String str2 = ((StrPair)obj).getStr2();
      if ((str1 != null) && (str2 != null) &&
        (str1.equals(m_str1)) && (str2.equals(m_str2)))
      return true;
    }
    return false;
  }

  public String toString() 
  { 
    StringBuffer buf = new StringBuffer("{StrsPair: ");
    buf.append("str1=").append(m_str1);
    buf.append(", str2=").append(m_str2);
    buf.append("}");
    return buf.toString();
  }

  public String getStr1() { return m_str1; }
  public String getStr2() { return m_str2; }
}
