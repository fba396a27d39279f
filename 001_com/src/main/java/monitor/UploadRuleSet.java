/*
 * Keeps upload rules in insertion order and looks one up by type and path. Each finder returns the
 * first rule of its type whose path equals the given one, or null; findCountRule accepts a prefix
 * match instead. RuleType.fromCode turns the numeric codes 0 to 5 into rule types.
 */
package monitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UploadRuleSet
{
	/**
	 * Duplicates are allowed; every finder returns the earliest added match.
	 */
	private List<UploadRule> rules = new ArrayList<>();
	
	public void addRule(UploadRule rule)
	{
		rules.add(rule);
	}
	
	/**
	 * The given path must be non-null because startsWith is called on it; a rule path of "/a"
	 * matches "/a/b".
	 */
	public UploadRule findCountRule(String path)
	{
		for (UploadRule rule : rules)
		{
			// Unlike the other finders, this matches any path that starts with rule.path.
			if (rule.type == RuleType.FileListCount && path.startsWith(rule.path))
			{
				return rule;
			}
		}
		return null;
	}
	
	public UploadRule findListRule(String path)
	{
		for (UploadRule rule : rules)
		{
			if (rule.type == RuleType.FileList && rule.path.equals(path))
			{
				return rule;
			}
		}
		return null;
	}
	
	public UploadRule findLimitSizeRule(String path)
	{
		for (UploadRule rule : rules)
		{
			if (rule.type == RuleType.FileListLimitSize && rule.path.equals(path))
			{
				return rule;
			}
		}
		return null;
	}
	
	public UploadRule findLimitExtRule(String path)
	{
		for (UploadRule rule : rules)
		{
			if (rule.type == RuleType.FileListLimitExt && rule.path.equals(path))
			{
				return rule;
			}
		}
		return null;
	}
	
	public UploadRule findLimitSizeExtRule(String path)
	{
		for (UploadRule rule : rules)
		{
			if (rule.type == RuleType.FileListLimitSizeExt && rule.path.equals(path))
			{
				return rule;
			}
		}
		return null;
	}
	
	enum RuleType
	{
		FileIgnore,
		FileListCount,
		FileList,
		FileListLimitSize,
		FileListLimitExt,
		FileListLimitSizeExt;
		
		/**
		 * Codes outside 0 to 5 return null.
		 */
		public static RuleType fromCode(int type)
		{
			RuleType ruleType = null;
			switch (type)
			{
				case 0:
					ruleType = RuleType.FileIgnore;
					break;
				case 1:
					ruleType = RuleType.FileListCount;
					break;
				case 2:
					ruleType = RuleType.FileList;
					break;
				case 3:
					ruleType = RuleType.FileListLimitSize;
					break;
				case 4:
					ruleType = RuleType.FileListLimitExt;
					break;
				case 5:
					ruleType = RuleType.FileListLimitSizeExt;
					break;
			}
			return ruleType;
		}
	}
	
	/**
	 * Plain holder filled by callers; the finders here read only path and type.
	 */
	public static class UploadRule
	{
		public String path;
		public String extension;
		public int limit;
		public RuleType type;
	}
}
