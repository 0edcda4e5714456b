package algo.assignment;

import java.util.Arrays;

/**
 * Indexed min priority queue on the indexes 0..maxN-1 with int keys, as a binary heap.
 * heap[1..size] holds the indexes, pos[i] is the place of i in heap (-1 if absent).
 */
public class IndexMinPQ {

    protected int size;
    protected int[] heap;
    protected int[] pos;
    protected int[] keys;

    public IndexMinPQ(int maxN) {
        heap = new int[maxN + 1];
        pos = new int[maxN];
        keys = new int[maxN];
        Arrays.fill(pos, -1);
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean contains(int i) {
        return pos[i] != -1;
    }

    /**
     * Adds index i, which must not be in the queue.
     */
    public void insert(int i, int key) {
        size++;
        heap[size] = i;
        pos[i] = size;
        keys[i] = key;
        up(size);
    }

    /**
     * Sets the key of i, which is in the queue, to a smaller or equal value.
     */
    public void decreaseKey(int i, int key) {
        keys[i] = key;
        up(pos[i]);
    }

    /**
     * Removes the index of smallest key and returns it.
     */
    public int delMin() {
        int min = heap[1];
        swap(1, size);
        size--;
        down(1);
        pos[min] = -1;
        return min;
    }

    private void up(int k) {
        while (k > 1 && keys[heap[k / 2]] > keys[heap[k]]) {
            swap(k, k / 2);
            k = k / 2;
        }
    }

    private void down(int k) {
        while (2 * k <= size) {
            int c = 2 * k;
            if (c < size && keys[heap[c + 1]] < keys[heap[c]]) {
                c++;
            }
            if (keys[heap[k]] <= keys[heap[c]]) {
                break;
            }
            swap(k, c);
            k = c;
        }
    }

    private void swap(int a, int b) {
        int t = heap[a];
        heap[a] = heap[b];
        heap[b] = t;
        pos[heap[a]] = a;
        pos[heap[b]] = b;
    }
}
