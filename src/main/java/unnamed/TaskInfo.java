/*
 * Plain data holder for one task: id, texts, requirement table, status code and branch flag.
 */
package unnamed;

public final class TaskInfo {
   public short id;
   public String title;
   public String summary;
   public String reward;
   public short[][] requirements;
   public byte status;
   public boolean available;
}
