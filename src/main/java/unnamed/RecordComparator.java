/*
 * Orders ChannelItem objects by lower type first, then within a type by higher weight first, then
 * by lower priority first; a null on either side compares equal.
 */
package unnamed;

final class RecordComparator implements ElementComparator {

    public final int compare(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            return 0;
        }

        ChannelItem src = (ChannelItem) o1;
        ChannelItem dest = (ChannelItem) o2;

        if (src.getType() < dest.getType()) {
            return -1;
        }
        if (src.getType() > dest.getType()) {
            return 1;
        }

        // same type: weigh state, deadline and update flag, then priority
        if (src.getType() == dest.getType()) {
            int srcWeight = 0;
            int destWeight = 0;
            short srcState = src.getState();
            short destState = dest.getState();

            // State 0 weighs 16, 10 weighs 8, 30 weighs 4 and any other state 0. A deadline adds 2
            // and bit 4 of the update time adds 1. The bands 16-19, 8-11, 4-7 and 0-3 never
            // overlap, so state always outranks the other two flags.
            switch (srcState) {
                case 0:
                    srcWeight = 16;
                    break;
                case 10:
                    srcWeight = 8;
                    break;
                case 30:
                    srcWeight = 4;
                    break;
            }

            switch (destState) {
                case 0:
                    destWeight = 16;
                    break;
                case 10:
                    destWeight = 8;
                    break;
                case 30:
                    destWeight = 4;
                    break;
            }

            if (src.hasDeadline()) {
                srcWeight |= 2;
            }
            if (dest.hasDeadline()) {
                destWeight |= 2;
            }
            if ((src.getUpdateTime() & 4L) != 0L) {
                srcWeight |= 1;
            }
            if ((dest.getUpdateTime() & 4L) != 0L) {
                destWeight |= 1;
            }

            // Example: state 10 with a deadline (8|2 = 10) sorts before state 30 with a deadline
            // and the update bit (4|2|1 = 7).
            if (srcWeight > destWeight) {
                return -1;
            }
            if (srcWeight < destWeight) {
                return 1;
            }

            if (srcWeight == destWeight) {
                // Equal weights fall back to ascending priority; only matching type, weight and
                // priority return 0.
                if (src.getPriority() < dest.getPriority()) {
                    return -1;
                }
                if (src.getPriority() > dest.getPriority()) {
                    return 1;
                }
                if (src.getPriority() == dest.getPriority()) {
                    return 0;
                }
            }
        }

        return 0;
    }

}
