/*
 * Holds how a placement is pushed: a push type, a sort order and a chance value, all required
 * integers in the JSON. parse adjusts the values for two of the types. Placement.compareWith sorts
 * by order.
 */
package app.ad;

import org.json.JSONObject;

public class PushDecision
{
    static final String KEY_PUSH_TYPE = "push_type";
    static final String KEY_ORDER = "order";
    static final String KEY_CHANCE = "chance";
    static final int TYPE_DEFAULT = 0;
    static final int TYPE_IMMEDIATE = 1;
    static final int TYPE_CHANCE_ONLY = 2;
    static final int TYPE_PUSH = 3;

    private int pushType;
    private int order;
    private int chance;

    private PushDecision()
    {
    }

    static PushDecision parse(JSONObject obj)
    {
        if (null == obj)
            return null;

        PushDecision decision = new PushDecision();
        try
        {
            int t = obj.getInt(KEY_PUSH_TYPE);
            int tempOrder = obj.getInt(KEY_ORDER);
            int tempChance = obj.getInt(KEY_CHANCE);
            decision.pushType = t;
            // Chance-only decisions get order 0, so they sort before any placement with a positive
            // order. Immediate decisions get chance 100 whatever the JSON says. Example: type 2
            // with order 7 stores order 0.
            decision.order = t == TYPE_CHANCE_ONLY ? 0 : tempOrder;
            decision.chance = t == TYPE_IMMEDIATE ? 100 : tempChance;
            return decision;
        }
        catch (Throwable e)
        {

        }
        return null;
    }

    public int getOrder()
    {
        return order;
    }

    public int getChance()
    {
        return chance;
    }

    public boolean isPushType()
    {
        // Types 1 and 3 count as push; 0, 2 and any other value do not.
        return pushType == TYPE_IMMEDIATE || pushType == TYPE_PUSH;
    }
}
