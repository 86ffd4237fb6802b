package widget;

/**
 * Told when a list position becomes selected or stops being selected.
 */
public interface PositionListener {

    void onPositionSelected(int position);

    void onPositionUnselected(int position);
}
