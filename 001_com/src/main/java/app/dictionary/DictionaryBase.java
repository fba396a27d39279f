/*
 * Looks words up in whichever Dictionary was last passed to setCurrentDictionary. findWordIndex
 * and resolveRedirect find a slot in its sorted index or redirect words. getExplanation
 * binary-searches the words of the block loaded at that moment and copies the matching entry out
 * of the block's char buffer. The dictionary is one shared field, so it must be set before any
 * lookup, and each lookup sees only the block loaded last. detectLanguage classifies a word by its
 * first character so callers can pick dictionaries of the same language.
 */
package app.dictionary;

import android.content.Context;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * 根据新字典文件,实现查出byte[]如何转换成字符串和解释项目的分析
 */
public class DictionaryBase{
  private Dictionary currentDictionary;

  public DictionaryBase(Context context) {}

  /**
   * Returns the index of the last element not greater than key, or 0 when key sorts before all of
   * them, so a must be sorted ascending. Arrays longer than five are binary-searched by testing
   * a[mid] and a[mid+1] together, and a key at or past the final element ends with the last index.
   * Shorter arrays are scanned: for {"b","d","f"}, "c" gives 0, "d" gives 1, "z" gives 2, and an
   * empty array gives 0.
   */
  private static int findIndex(String[] a,String key){
	  int result = 0;
	   int lo = 0;
	   int hi = a.length-1;
	   if (a.length > 5)
	   {
	    while (result != a.length-2)
	    {
	    	int mid = (lo + hi) / 2;
	    	result = mid;
	     int intger = key.compareTo(a[mid]);
	     int integer = key.compareTo(a[mid+1]);
	     {
	      if (intger == 0 || (intger > 0 && integer < 0))
	      {
	       return mid;
	      }
	      else if (intger < 0)
	      {
	       if (0 != mid)
	        hi = mid;
	       else
	       {
	        return mid;
	       }
	      }
	      else if (intger > 0)
	       lo = mid;
	     }
	    }
	    result = a.length-1;
	   }
	   else
	   {
	    int i;
	    for (i=0; i < a.length ; i++)
	    {
	     int intger = key.compareTo(a[i]);
	     {
	      if (intger == 0)
	      {
	       return i;
	      }
	      else if (intger < 0)
	      {
	       break;
	      }
	      else
	       continue;
	     }
	    }
	    if (i > 0)
	     result = i - 1;
	    else
	     result = 0;
	   }
	   return result;
  }
  /**
   * 根据首字符确定单词的语言类型
   * 
   * @param text 需要确定语言类型的单词
   * @return :0为英文，1为中文，-1为其它，-2为空
   */
  public static int detectLanguage(String text){
   int ret;
   // Only the first character decides. ASCII letters, digits, the apostrophe and every character
   // at or below '.' (which takes in '-', '$' and the space) give 0. The CJK ranges below give 1,
   // and anything else gives -1.
   if(text==null||text.length()==0)
    ret=-2;//text is null
   else if(text.charAt(0)<='z'&&text.charAt(0)>='a'||text.charAt(0)<='Z'&&text.charAt(0)>='A'||text.charAt(0)<='9'&&text.charAt(0)>='0'||text.charAt(0)=='\''||text.charAt(0)<='.'||text.charAt(0)<='-'||text.charAt(0)<='$')
    ret=0;//English
   else if(text.charAt(0)>='\u3400'&&text.charAt(0)<='\u4db5'||text.charAt(0)>='\u4e00'&&text.charAt(0)<='\u9fa5'||text.charAt(0)>='\u9fa6'&&text.charAt(0)<='\u9fbb'||text.charAt(0)>='\u9f00'&&text.charAt(0)<='\ufa2d'||text.charAt(0)>='\ufa30'&&text.charAt(0)<='\ufa6a'||text.charAt(0)>='\ufa70'&&text.charAt(0)<='\ufad9')
    ret=1;//Chinese
   else
    ret=-1;
   return ret;
  }

  /**
   * findWordIndex, getExplanation and resolveRedirect all read the dictionary set here, and
   * SearchEngine sets it once per dictionary before each lookup.
   */
  protected final void setCurrentDictionary(Dictionary dict)
  {
   this.currentDictionary = dict;
  }
  
  protected final int findWordIndex(String key)
  {
   return findIndex(currentDictionary.indexWords,key);
  }
  /**
   * 获得当前字典对象的解释.
   * 
   * @param key需要查出解释的键
   * @return 解释内容
   */
  protected final String getExplanation(String key)
  {
   int indx = -1;
   String exp = null;

   if (currentDictionary.isBlockLoaded())
   {
    // 根据关键字评价为数组的下标
    int lo = 0;
    int hi = currentDictionary.blockWords.length - 1;
    // This is an exact-match binary search in which lo and hi move only onto mid, never past it.
    // Once they are neighbours, hi is compared directly: with {"a","b","c"} and key "c", mid 1
    // sets lo to 1, then blockWords[2] matches and indx becomes 2.
    while (true)
    {
     int mid = (lo + hi) / 2;
     int res = key.compareTo(currentDictionary.blockWords[mid]);
     if (res < 0)
     {
      if (mid != lo)
       hi = mid;
      else
       break;
     }
     else if (res > 0)
     {
      if (mid != hi)
       lo = mid;
      else
       break;
      // 只剩相邻两项时直接比较后一项
      if (mid + 1 == hi)
      {
       if (key.compareTo(currentDictionary.blockWords[mid + 1]) == 0)
        indx = mid + 1;
       break;
      }
     }
     else
     {
      indx = mid;
      break;
     }
    }

    if (indx < 0)
     return null;
    String str = currentDictionary.getName();
    byte[] kk = str.getBytes();
    // 去掉UTF-8的BOM
    if (kk.length > 3 && kk[0] == (byte) 0xEF && kk[1] == (byte) 0xBB
        && kk[2] == (byte) 0xBF)
    {
     str = new String(kk, 3, kk.length - 3);
    }
    
    // For this dictionary name in mode 1, the slots indx-2 through indx+2 are scanned, clamped to
    // the array, and every exact match is joined into one explanation; with indx 1 in a three-word
    // block the window is 0 to 2.
    if (str.equals("汉汉词典") && currentDictionary.getMode() == 1)
    {
      // 合并附近同名词条的解释
      int from = indx - 2;
      int to = indx + 3;
      while (from < 0)
       from++;
      while (to > currentDictionary.blockWords.length)
       to--;

      String tr = "";
      for (int i = from; i < to; i++)
      {
       if (key.equals(currentDictionary.blockWords[i]))
       {
        if ((currentDictionary.blockOffsets != null)
          && (currentDictionary.blockText != null))
        {
         // Offsets are halved before indexing blockText, so a stored offset of 40 starts at char
         // 20.
         int start = currentDictionary.blockOffsets[i].intValue() / 2;
         int end;
         // An entry runs to the next entry's offset. The last entry instead runs until the char
         // after end is '+' or the text ends, and the copy takes start up to end-1.
         if (currentDictionary.blockOffsets.length > i + 1)
          end = currentDictionary.blockOffsets[i + 1].intValue() / 2;
         else
         {
          end = start;
          while ((end + 1 < currentDictionary.blockText.length)
            && (currentDictionary.blockText[end + 1] != '+'))
           end++;
         }
         char[] temp = new char[end - start];

         for (int j = 0; j < end - start; j++)
          temp[j] = currentDictionary.blockText[start + j];
         String s = new String(temp);
         if (tr.length() > 0)
         {
          tr += "\n";
          String[] lines = s.split("\n");
          String lineRead = "";
          for (String line : lines)
          {
           // For every entry after the first, lines starting with '+' or '^' are dropped; an empty
           // line is kept.
           String linef = line.length() > 0 ? line.substring(0, 1) : "";
           if (!linef.equals("+") && !linef.equals("^"))
            // 跳过以+或^开头的行
           {
            if (lineRead.length() > 0)
             lineRead += "\n";
            lineRead += line;
           }
          }
          s = lineRead;
         }

         tr += s;

        }
       }
      }
      if (tr.length() > 0)
       exp = tr;
    }
    else if ((currentDictionary.blockOffsets != null) && (currentDictionary.blockText != null))
    {
     int start = currentDictionary.blockOffsets[indx].intValue() / 2;
     int end;
     if (currentDictionary.blockOffsets.length > indx + 1)
     {
      end = currentDictionary.blockOffsets[indx + 1].intValue() / 2;
     }
     else
     {
      end = start;
      while ((end + 1 < currentDictionary.blockText.length)
        && (currentDictionary.blockText[end + 1] != '+'))
       end++;
     }

     char[] temp = new char[end - start];

     for (int i = 0; i < end - start; i++)
      temp[i] = currentDictionary.blockText[start + i];
     exp = new String(temp);
    }

   }
   return exp;
  }

  /**
   * 获取指定单词的重定向词（解释中以"&"打头的行）。
   * 
   * @param key要查询指定单词的键
   * @return : 重定向后的单词，没有重定向时为小写形式
   */
  public final String resolveRedirect(String key)
  {
   String original = key;
   key = key.toLowerCase();
   // 根据关键字评价为数组的下标
   int mid = findIndex(currentDictionary.redirectWords, key);
   // The slot found in redirectWords goes to loadRedirectBlock. A negative result returns the
   // lowered key unchanged; otherwise getExplanation searches the current block for it.
   if (this.currentDictionary.loadRedirectBlock(mid) >= 0)
   {
    String n = getExplanation(key);
    if (n != null)
    {
     // Each '&' line lists comma-separated targets, and a later '&' line overrides an earlier one;
     // one target is taken as is. With several targets and capitals in the last one, the caller's
     // word is returned if it equals any target, else the first target: "&Apple,APPLE" gives
     // "APPLE" for APPLE and "Apple" for apple. With no capitals in the last target, the last
     // target wins: "&colour,color" gives "color".
     StringTokenizer tokens = new StringTokenizer(n, "\n");
     while (tokens.hasMoreTokens())
     {
      String s = tokens.nextToken();
      if (s.charAt(0) == '&')
      {
       String r = s.substring(1);
       String sp[] = r.split(",");
       if (1 == sp.length)
        key = sp[0];
       else if (Pattern.compile("[A-Z]+").matcher(sp[sp.length - 1]).find(
         0))
       {
        for (String pp : sp)
        {
         if (pp.equals(original))
         {
          return original;
         }
        }
        key = sp[0];
       }
       else
        key = sp[sp.length - 1];
      }
     }
    }
   }
   return key;
  }
}
