/**
 * Keeps objects in insertion order in a growable array, with size counting the used prefix of
 * elements. add grows the array through ensureCapacity when it is full, removeAt shifts later
 * entries left, and searches match null by identity and anything else by equals. Slots from size
 * upward are kept null by removeAt and clear, so no stale reference stays in the array.
 */
public final class ObjectList {
   public Object[] elements;
   public int size;
   /**
    * Fixed increment for each growth step; zero or less means doubling instead.
    */
   public int growth;

   public ObjectList(int capacity, int growth) {
      super();
      if (capacity < 0) {
         throw new IllegalArgumentException(new StringBuffer().append("Illegal Capacity: ").append(capacity).toString());
      } else {
         this.elements = new Object[capacity];
         this.growth = growth;
      }
   }

   public ObjectList(int capacity) {
      this(capacity, 0);
   }

   public ObjectList() {
      this(10);
   }

   private final void ensureCapacity(int required) {
      int oldCapacity = this.elements.length;
      Object[] oldElements = this.elements;
      int newCapacity;
      // With growth 0 and capacity 0, doubling gives 0, so the required size is used instead;
      // capacity 10 with growth 5 becomes 15. Only the first size entries are copied.
      if ((newCapacity = this.growth <= 0? oldCapacity * 2 : oldCapacity + this.growth) < required) {
         newCapacity = required;
      }

      this.elements = new Object[newCapacity];
      System.arraycopy(oldElements, 0, this.elements, 0, this.size);
   }

   public final boolean isEmpty() {
      return this.size == 0;
   }

   public final boolean contains(Object element) {
      return this.indexOfFrom(element, 0) >= 0;
   }

   public final int indexOf(Object element) {
      return this.indexOfFrom(element, 0);
   }

   /**
    * startIndex is not checked, so a negative start throws from the array access.
    */
   public final int indexOfFrom(Object element, int startIndex) {
      int i;
      if (element == null) {
         for(i = startIndex; i < this.size; ++i) {
            if (this.elements[i] == null) {
               return i;
            }
         }
      } else {
         for(i = startIndex; i < this.size; ++i) {
            if (element.equals(this.elements[i])) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Indices at or past size throw with a message; negative ones fail on the array read and are
    * rethrown with a '< 0' message.
    */
   public final Object get(int index) {
      if (index >= this.size) {
         throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" >= ").append(this.size).toString());
      } else {
         try {
            return this.elements[index];
         } catch (ArrayIndexOutOfBoundsException e) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" < 0").toString());
         }
      }
   }

   /**
    * Returns null on an empty list after printing a message, which cannot be told apart from a
    * stored null; last behaves the same.
    */
   public final Object first() {
      if (this.size == 0) {
         System.out.println("No first element");
         return null;
      } else {
         return this.elements[0];
      }
   }

   public final Object last() {
      if (this.size == 0) {
         System.out.println("No last element");
         return null;
      } else {
         return this.elements[this.size - 1];
      }
   }

   public final void removeAt(int index) {
      if (index >= this.size) {
         throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" >= ").append(this.size).toString());
      } else if (index < 0) {
         throw new ArrayIndexOutOfBoundsException(index);
      } else {
         int moveLen;
         // Later entries move down one place, and the freed last slot is nulled.
         if ((moveLen = this.size - index - 1) > 0) {
            System.arraycopy(this.elements, index + 1, this.elements, index, moveLen);
         }

         --this.size;
         this.elements[this.size] = null;
      }
   }

   public final void add(Object element) {
      int requiredSize;
      if ((requiredSize = this.size + 1) > this.elements.length) {
         this.ensureCapacity(requiredSize);
      }

      this.elements[this.size++] = element;
   }

   /**
    * Only the first match is removed.
    */
   public final boolean remove(Object element) {
      int index;
      if ((index = this.indexOfFrom(element, 0)) >= 0) {
         this.removeAt(index);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Keeps the current capacity.
    */
   public final void clear() {
      for(int i = 0; i < this.size; ++i) {
         this.elements[i] = null;
      }

      this.size = 0;
   }
}
