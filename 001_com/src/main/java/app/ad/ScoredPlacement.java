/*
 * Pairs an Ad with one of its placements so candidates from several ads can be sorted together by
 * the placement's decision order.
 */
package app.ad;

public class ScoredPlacement
        implements Comparable
{
	private Ad ad;
	private Placement placement;

	public ScoredPlacement(Ad ad, Placement p)
	{
		this.ad = ad;
		this.placement = p;
	}

	public int compareWith(ScoredPlacement another)
	{
		// Delegates to Placement.compareWith, so the lower order sorts first.
		return placement.compareWith(another.placement);
	}

	@Override
	public int compareTo(Object other)
	{
		return compareWith((ScoredPlacement) other);
	}

	public Ad getAd()
	{
		return ad;
	}

	public Placement getPlacement()
	{
		return placement;
	}
}
