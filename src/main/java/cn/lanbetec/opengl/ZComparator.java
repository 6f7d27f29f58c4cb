/*
 * Orders DisplayItems by ascending targetPosition.z.
 */
package cn.lanbetec.opengl;

import java.util.Comparator;

final class ZComparator implements Comparator
{

    @Override
    public final int compare(Object obj, Object obj1)
    {
        DisplayItem displayItem = (DisplayItem)obj;
        DisplayItem displayItem2 = (DisplayItem)obj1;
        // A null on either side returns 0, so it counts as equal to any item.
        if(displayItem == null || displayItem2 == null)
        {
            return 0;
        } else
        {
            float tempz = (displayItem.targetPosition.z - displayItem2.targetPosition.z);
            // For example, z values 0.3 and 0.1 give 1, whereas (int)0.2 would give 0.
            return tempz > 0F ? 1 : tempz < 0F ? -1 : 0;
        }
    }
}
