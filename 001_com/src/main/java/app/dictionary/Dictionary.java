/*
 * Tracks which block of a dictionary is in memory and builds the paths of its files; subclasses do
 * the reading in loadWordIndex and loadWordIndexAlt, fill the public arrays and set the loaded
 * flags. loadBlock and loadRedirectBlock set currentBlock before calling them, so the block path
 * getters used during a load already name the requested block.
 */
package app.dictionary;

import java.io.File;

/**
 * 字典对象:一个目录(或同名zip)下的索引文件和分块文件.
 * 索引词(indexWords)是各块的首词,块号即其下标;重定向词(redirectWords)同样索引重定向块.
 */
public abstract class Dictionary {
	private final String basePath;
	private boolean loaded;
	private boolean redirectLoaded;
	/**
	 * Set by subclasses; both block loaders skip a reload only while it is true.
	 */
	private boolean blockLoaded;
	/** 当前载入的块号,-1为未载入 */
	private int currentBlock = -1;
	/**
	 * Marks the current block as a redirect block, so a normal block and a redirect block with the
	 * same number are never mistaken for each other.
	 */
	private boolean currentIsAlt;

	public String[] indexWords;
	public int[] indexOffsets;
	public String[] redirectWords;
	public int[] redirectOffsets;
	public Integer[] blockOffsets;
	public char[] blockText;
	public String[] blockWords;

	/**
	 * @param basePath 字典目录,以分隔符结尾
	 */
	public Dictionary(String basePath) {
		this.basePath = basePath;
	}

	/** 载入普通块 */
	public abstract int loadWordIndex(int reserve);

	/** 载入重定向块 */
	protected abstract int loadWordIndexAlt(int reserve);

	/**
	 * 载入指定块,已载入时不再读取
	 * @return 0成功,小于0失败
	 */
	public int loadBlock(int block) {
		// A negative block number is never treated as cached, so it always goes to loadWordIndex.
		if (block >= 0 && block == currentBlock && !currentIsAlt && blockLoaded) {
			return 0;
		}
		// Set before loading, so a failed load still changes currentBlock.
		currentBlock = block;
		currentIsAlt = false;
		return loadWordIndex(block);
	}

	/**
	 * 载入指定的重定向块
	 * @return 0成功,小于0失败
	 */
	public int loadRedirectBlock(int block) {
		if (!redirectLoaded) {
			// With no redirect index loaded this returns -6 and leaves currentBlock unchanged.
			return -6;
		}
		if (block >= 0 && block == currentBlock && currentIsAlt && blockLoaded) {
			return 0;
		}
		currentBlock = block;
		currentIsAlt = true;
		return loadWordIndexAlt(block);
	}

	public String getBasePath() {
		return basePath;
	}

	/** 字典名:目录名 */
	public String getName() {
		return new File(basePath).getName();
	}

	/** 语言类型,由首个索引词确定(见DictionaryBase.detectLanguage) */
	public int getLanguage() {
		// -2 when the index words are missing or empty.
		return indexWords == null || indexWords.length == 0 ? -2 : DictionaryBase.detectLanguage(indexWords[0]);
	}

	/** 字典文件不带类型和合并模式,均为0 */
	public int getWordType() {
		return 0;
	}

	public int getMode() {
		return 0;
	}

	public boolean isLoaded() {
		return loaded;
	}

	protected void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean hasRedirect() {
		return redirectLoaded;
	}

	protected void setRedirectLoaded(boolean redirectLoaded) {
		this.redirectLoaded = redirectLoaded;
	}

	public boolean isBlockLoaded() {
		return blockLoaded;
	}

	protected void setBlockLoaded(boolean blockLoaded) {
		this.blockLoaded = blockLoaded;
	}

	protected String getHeaderPath() {
		return basePath + "header";
	}

	protected String getIndexWordsPath() {
		return basePath + "index.words";
	}

	protected String getIndexOffsetsPath() {
		return basePath + "index.offsets";
	}

	protected String getRedirectWordsPath() {
		return basePath + "redirect.words";
	}

	protected String getRedirectOffsetsPath() {
		return basePath + "redirect.offsets";
	}

	protected String getBlockOffsetsPath() {
		// currentBlock 3 gives basePath plus "block3.offsets"; with -1 it names "block-1.offsets".
		return basePath + "block" + currentBlock + ".offsets";
	}

	protected String getBlockTextPath() {
		return basePath + "block" + currentBlock + ".text";
	}

	protected String getBlockWordsPath() {
		return basePath + "block" + currentBlock + ".words";
	}

	protected String getAltBlockOffsetsPath() {
		return basePath + "redirect" + currentBlock + ".offsets";
	}

	protected String getAltBlockTextPath() {
		return basePath + "redirect" + currentBlock + ".text";
	}

	protected String getAltBlockWordsPath() {
		return basePath + "redirect" + currentBlock + ".words";
	}
}
