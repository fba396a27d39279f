package app.drasalia;

import java.util.Comparator;

public class RequestComparator implements Comparator {
    @Override
    public int compare(Object o, Object o1) {
        // Raw Comparator, so any element that is not a DrasaLiaRequest throws ClassCastException
        // here.
        return compareRequests((DrasaLiaRequest) o, (DrasaLiaRequest) o1);
    }

    // Orders by fee type; within the same type, types 4 and 5 ascend by sort value, the others descend
    public int compareRequests(DrasaLiaRequest lhs, DrasaLiaRequest rhs) {
        // Sort values are compared with Long.compare, so the sign of the result follows the
        // difference, e.g. 7 and 3 give a positive result for types 4 and 5.
        return lhs.action == rhs.action ? (lhs.action == 5 || lhs.action == 4 ? Long.compare(lhs.createdTime, rhs.createdTime) : Long.compare(rhs.createdTime, lhs.createdTime)) : lhs.action - rhs.action;
    }
}
