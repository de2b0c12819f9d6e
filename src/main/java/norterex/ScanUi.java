/*
 * Declares no methods; DEFAULT is an empty anonymous implementation, e.g. for ScanSource.compare.
 */
package norterex;

public interface ScanUi
{
    ScanUi DEFAULT = new ScanUi() {
    };
}
