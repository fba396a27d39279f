/*
 * Reads a CHM table-of-contents (.hhc) text file line by line. Any line containing a <UL>, </UL>
 * or <LI> tag is a structural marker, and other lines are parameter lines of the current item.
 * parseToc records each <UL> block's line span and position in levels. getChildItems and
 * getSectionItems then reopen the file, skip to a recorded line and collect one block's items,
 * jumping over nested blocks by their spans. parseItems is a separate single pass that returns
 * every item with its depth. Results go into the shared items list, and cancel sets a flag the
 * reading loops check.
 */
package chm;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * hhc文件解析类
 */
public class HhcParser {
	private static final int BUFFER_SIZE = 2048;

	private static final int STATE_NONE = 0;
	private static final int STATE_OPEN = 1;
	private static final int STATE_CLOSED = 2;
	private static final int STATE_TEXT = 3;
	private static final int STATE_SKIP = 4;
	private static final int STATE_LIMIT = 5;

	private static final int FLAG_IN_UL = 0x0001;
	private static final int FLAG_IN_LI = 0x0010;

	private static final int FLAG_OBJECT = 0x0100;

	private static final int FLAG_PARAM = 0x1000;

	// 激活状态:列表项内部及参数
	private static final int FLAG_ACTIVE = FLAG_IN_UL | FLAG_IN_LI;
	private static final int FLAG_ITEM_ACTIVE = FLAG_PARAM | FLAG_IN_UL | FLAG_IN_LI;
	/**
	 * One list per nesting depth, holding that depth's <UL> blocks in file order; TocNode.parent
	 * indexes into the list one depth up.
	 */
	ArrayList<ArrayList<TocNode>> levels = new ArrayList<ArrayList<TocNode>>(
			8);

	/**
	 * Every result is built in this one list: getChildItems and getSectionItems clear it,
	 * parseItems appends to it, and callers receive this same instance.
	 */
	ArrayList<ChapterItem> items = new ArrayList<ChapterItem>(8);
	ArrayList<TocNode> nodes;
	String filePath;
	String charSet;
	public int itemCount;
	/**
	 * Reset to false at the start of each parsing call, so cancel only cuts short a call already
	 * in progress.
	 */
	boolean stopped;

	/**
	 * Used with matches(), so the tag may sit anywhere in a line, but an <LI> with attributes does
	 * not match. ULTagPattern also matches opening tags, so callers must test ULStartPattern
	 * first.
	 */
	private static final Pattern ULStartPattern = Pattern.compile(
			".*<\\s*UL\\s*>.*", Pattern.CASE_INSENSITIVE);
	private static final Pattern ULTagPattern = Pattern.compile(
			".*<\\/?\\s*UL\\s*>.*", Pattern.CASE_INSENSITIVE);
	private static final Pattern LIStartPattern = Pattern.compile(
			".*<\\s*LI\\s*>.*", Pattern.CASE_INSENSITIVE);

	public void cancel() {
		stopped = true;
	}

	public boolean parseToc(String fileName, String charSet) {
		if (fileName == null)
			return false;
		this.charSet = charSet;

		stopped = false;
		filePath = fileName;
		levels.clear();

		try {
			FileReader randomFile = new FileReader(fileName);
			BufferedReader in = new BufferedReader(randomFile);
			int lineNo = 0;
			int level = 0;
			int index = -1;
			Matcher startMatcher = ULStartPattern.matcher("");
			Matcher endMatcher = ULTagPattern.matcher("");
			Matcher liMatcher = LIStartPattern.matcher("");
			while (!stopped) {
				String line = in.readLine();
				if (line == null) {
					break;
				}
				lineNo++;
				startMatcher.reset(line);
				endMatcher.reset(line);
				liMatcher.reset(line);
				if (startMatcher.matches()) {
					int parent = -1;
					if (level > 0) {
						parent = levels.get(level - 1).size() - 1;
					}
					TocNode node = new TocNode(lineNo, 0, level, index);
					node.parent = parent;

					ArrayList<TocNode> list = null;
					if (levels.size() <= level) {
						list = new ArrayList<TocNode>();
						levels.add(list);
					} else {
						list = levels.get(level);
					}
					list.add(node);
					level++;
					index = -1;
				} else if (endMatcher.matches()) {
					ArrayList<TocNode> list = null;
					if (level > 0) {
						level--;
						list = levels.get(level);
					}

					if (list == null) {
						break;
					}
					TocNode node = list.get(list.size() - 1);
					if (node == null) {
						break;
					}
					node.end = lineNo;
					index = node.index;

				} else if (liMatcher.matches()) {
					index++;
				}
			}
			in.close();
			return true;
		} catch (IOException ex) {

		} catch (PatternSyntaxException ex) {
		}
		// Read errors end parsing silently; the result is true whenever fileName is non-null.
		return true;
	}

	/**
	 * 浏览chm文件小节
	 */
	public ArrayList<ChapterItem> getChildItems(int level, int index) {
		ArrayList<TocNode> array = levels.get(level);
		ArrayList<TocNode> childs = null;

		if (level < levels.size() - 1) {
			childs = levels.get(level + 1);
		}

		TocNode item = array.get(index);
		// 返回当前节点下的子节点列表
		items.clear();
		// Below depth 0, the list starts with a ".." item built from the node's parent position.
		if (level != 0) {
			ChmItem t = new ChmItem("..", "..", item.parent);
			items.add(t);
		}
		stopped = false;
		int childIndex = 0;
		TocNode child = null;

		// Finds the first block one depth down that starts after this one; later nested blocks are
		// then taken in list order.
		if (childs != null) {
			for (childIndex = 0; childIndex < childs.size(); childIndex++) {
				if (stopped) {
					break;
				}
				child = childs.get(childIndex);
				if (child.start > item.start) {
					break;
				}
			}
		}
		if (stopped) {
			return items;
		}

		try {
			InputStreamReader input = new InputStreamReader(new FileInputStream(
					filePath), charSet);
			BufferedReader in = new BufferedReader(input);
			int lineNo = 0;

			// Reads exactly item.start lines, leaving the reader just past the block's own <UL>
			// line.
			while (true) {
				lineNo++;
				if (lineNo > item.start) {
					break;
				}
				if (stopped) {
					break;
				}
				in.readLine();
			}

			int lineNo1 = item.start;
			int endLine = item.end;

			Matcher liMatcher = LIStartPattern.matcher("");
			ChmItem hhcItem = null;

			while (!stopped) {
				String line = in.readLine();
				if (line == null) {
					break;
				}
				lineNo1++;
				// An end of 0 means the closing tag was never seen, so reading runs to the end of
				// the file.
				if (lineNo1 > endLine && endLine != 0) {
					break;
				}
				liMatcher.reset(line);
				// On reaching a nested block, skips its lines through the closing line. It then
				// marks the item collected just before as having children, with index set to the
				// block's position in the next depth's list.
				if (child != null && lineNo1 == child.start) {
					for (int j = child.start; j <= child.end - 1; j++) {
						if (stopped) {
							break;
						}
						line = in.readLine();
					}
					lineNo1 = child.end;
					ChmItem hhc = (ChmItem) items.get(items.size() - 1);
					hhc.hasChild = true;
					hhc.index = childIndex;
					childIndex++;
					if (childs.size() > childIndex) {
						child = childs.get(childIndex);
					} else {
						child = null;
					}
					continue;
				}

				if (liMatcher.matches()) {
					hhcItem = new ChmItem();
					items.add(hhcItem);
					continue;
				}
				if (hhcItem != null) {
					// A line like <param name="Name" value="Intro"> splits into three parts. The
					// quoted text of the third part is the value, and the second part decides
					// whether it is the name or the path. Empty values are skipped.
					String[] temp = line.split("=");
					if (temp.length == 3) {
						int begin = temp[2].indexOf('\"');
						int end = temp[2].lastIndexOf('\"');

						if (begin != -1 && end != -1 && end > begin + 1) {
							String t = temp[2].substring(begin + 1, end);
							if (temp[1].indexOf("Name") != -1) {
								hhcItem.mName = t;
							} else if (temp[1].indexOf("Local") != -1) {
								hhcItem.path = t;
							}
						}
					}
				}

			}
			in.close();
		} catch (IOException ex) {

		}

		return items;
	}

	/**
	 * 浏览chm文件小节
	 */
	public ArrayList<ChapterItem> getSectionItems(int level, int index) {
		ArrayList<TocNode> array = levels.get(level);
		ArrayList<TocNode> childs = null;

		if (level < levels.size() - 1) {
			childs = levels.get(level + 1);
		}

		TocNode item = array.get(index);
		int curParent = item.parent;
		int curIndex = item.index;

		// Starts from the earliest block at this depth with the same parent and index, which is
		// how several <UL> blocks following one <LI> are recognised.
		for (int i = 0; i < index; i++) {
			TocNode t = array.get(i);
			if (t.parent == curParent && t.index == item.index) {
				item = t;
				index = i;
				break;
			}
		}
		// 返回当前节点下的子节点列表
		items.clear();
		if (level != 0) {
			ChmItem t = new ChmItem("..", "..", item.parent);
			items.add(t);
		}
		stopped = false;
		int childIndex = 0;
		TocNode child = null;

		if (childs != null) {
			for (childIndex = 0; childIndex < childs.size(); childIndex++) {
				if (stopped) {
					break;
				}
				child = childs.get(childIndex);
				if (child.start > item.start) {
					break;
				}
			}
		}
		if (stopped) {
			return items;
		}

		try {
			InputStreamReader input = new InputStreamReader(new FileInputStream(
					filePath), charSet);
			BufferedReader in = new BufferedReader(input);
			int lineNo = 0;

			while (true) {
				lineNo++;
				if (lineNo > item.start) {
					break;
				}
				if (stopped) {
					break;
				}
				in.readLine();
			}

			int lineNo1 = item.start;
			int endLine = item.end;

			Matcher liMatcher = LIStartPattern.matcher("");
			ChmItem hhcItem = null;

			while (index < array.size()) {
				if (stopped) {
					break;
				}
				// An open-ended block gets Integer.MAX_VALUE as its end, which is written into the
				// stored node.
				if (item.end == 0) {
					item.end = Integer.MAX_VALUE;
				}
				while (!stopped) {
					String line = in.readLine();
					if (line == null) {
						break;
					}
					lineNo1++;
					if (lineNo1 > item.end) {
						break;
					}
					if (line.length() < 3)
						continue;
					liMatcher.reset(line);
					if (child != null && lineNo1 == child.start) {
						for (int j = child.start; j <= child.end - 1; j++) {
							if (stopped) {
								break;
							}
							line = in.readLine();
						}
						lineNo1 = child.end;
						ChmItem hhc = (ChmItem) items.get(items.size() - 1);
						// Only the first nested block after an item sets the item's index, so
						// later blocks under the same item do not overwrite it.
						if (!hhc.hasChild) {
							hhc.hasChild = true;
							hhc.index = childIndex;
						}
						childIndex++;
						if (childs.size() > childIndex) {
							child = childs.get(childIndex);
						} else {
							child = null;
						}
						continue;
					}

					if (liMatcher.matches()) {
						hhcItem = new ChmItem();
						items.add(hhcItem);
						continue;
					}
					if (hhcItem != null) {
						parseParam(hhcItem, line);
					}

				}
				// Moves on to the next block with the same parent and index. The reader is not
				// rewound, so reading continues forward from the previous block's end, and those
				// items are added to the same list.
				index++;
				for (; index < array.size(); index++) {
					if (stopped) {
						break;
					}
					item = array.get(index);
					if (item.index == curIndex && item.parent == curParent) {
						break;
					}
				}
			}
			in.close();
		} catch (IOException ex) {

		}

		return items;
	}

	/**
	 * 解析hhc文件中的全部目录项,并记录各项的层级
	 */
	public ArrayList<ChapterItem> parseItems(String fileName, String charSet) {
		if (fileName == null)
			return null;
		this.charSet = charSet;
		stopped = false;
		filePath = fileName;
		levels.clear();
		try {
			InputStreamReader input = new InputStreamReader(new FileInputStream(
					fileName), this.charSet);

			BufferedReader in = new BufferedReader(input);
			int lineNo = 0;
			int level = 0;
			// Bit flags: FLAG_IN_UL is set inside the outer list, and FLAG_IN_LI from an <LI>
			// until the next </UL>; parameter lines count only while both are set.
			int status = 0;

			Matcher startMatcher = ULStartPattern.matcher("");
			Matcher endMatcher = ULTagPattern.matcher("");
			Matcher liMatcher = LIStartPattern.matcher("");
			ChmItem hhcItem = null;

			while (!stopped) {
				String line = in.readLine();
				if (line == null) {
					break;
				}
				lineNo++;
				startMatcher.reset(line);
				endMatcher.reset(line);
				liMatcher.reset(line);
				if (startMatcher.matches()) {
					// The first <UL> only sets FLAG_IN_UL, so top-level items get level 0. Each
					// further <UL> goes one deeper and marks the last item as having children.
					// E.g. <UL>, <LI>, <UL>, <LI> give a level-0 item with hasChild set and a
					// level-1 item.
					if ((status & FLAG_IN_UL) == FLAG_IN_UL) {
						level++;
					}
					if (hhcItem != null && hhcItem.mLevel < level) {
						hhcItem.hasChild = true;
					}
					status |= FLAG_IN_UL;
				} else if (endMatcher.matches()) {
					// Only closing the outermost list clears FLAG_IN_UL. Every close clears
					// FLAG_IN_LI, so parameter lines after a nested list are ignored until the
					// next <LI>.
					if (level < 1) {
						status &= ~FLAG_IN_UL;
					}
					status &= ~FLAG_IN_LI;
					if (level > 0) {
						level--;
					}
				} else if (liMatcher.matches()) {
					status |= FLAG_IN_LI;
					if ((status & FLAG_ACTIVE) == FLAG_ACTIVE) {
						hhcItem = new ChmItem();
						hhcItem.mLevel = level;
						items.add(hhcItem);
					}
				} else if ((status & FLAG_ACTIVE) == FLAG_ACTIVE) {
					{
						parseParam(hhcItem, line);
					}
				}
			}
			in.close();
		} catch (IOException ex) {

		} catch (PatternSyntaxException ex) {

		}
		return items;
	}

	protected void parseParam(ChmItem item, String line) {
		String name = null;
		String value = null;
		// The first quoted string after the first '=' is the parameter name, lower-cased, and the
		// first quoted string after the next '=' is its value. E.g. <param name="Local"
		// value="a/b.htm"> sets path to a/b.htm. A missing quote or '=' changes nothing, and names
		// other than name and local are ignored.
		int i = line.indexOf('=');

		if (-1 != i) {
			i = line.indexOf('\"', i + 1);

			if (-1 != i) {
				int j = line.indexOf('\"', i + 1);

				if (-1 != j) {
					name = line.substring(i + 1, j).toLowerCase();
					i = line.indexOf('=', j + 1);

					if (-1 != i) {
						i = line.indexOf('\"', i + 1);

						if (-1 != i) {
							j = line.indexOf('\"', i + 1);

							if (-1 != j) {
								value = line.substring(i + 1, j);

								if (name.equals("name")) {
									item.mName = value;
								} else if (name.equals("local")) {
									item.path = value;
								}
							}
						}
					}
				}
			}
		}
	}

	public final ArrayList<ChapterItem> getItems() {
		return this.items;
	}

	public final ChapterItem getItem(int pos) {
		// Returns null for positions outside the current items list.
		if (pos >= 0 && pos < items.size()) {
			return items.get(pos);
		}
		return null;
	}

	/**
	 * One <UL> block. start and end are 1-based line numbers of its tags, with end staying 0 until
	 * the close is seen. index is the position of the <LI> it follows in the enclosing list, or
	 * -1, and parent is its position one depth up, or -1 at depth 0.
	 */
	public final class TocNode {
		int parent;
		int start;
		int end;
		int level;
		int index;

		public TocNode() {
		};

		public TocNode(int start, int end, int level, int index) {
			this.start = start;
			this.end = end;
			this.level = level;
			this.index = index;
		}
	}

}
