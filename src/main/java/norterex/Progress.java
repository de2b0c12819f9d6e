package norterex;

/**
 * How a graph query reports progress.
 */
enum Progress
{
    NONE
}
