/*
 * Keeps values by key in a hash map and threads them into a circular doubly linked list, so next
 * cycles through entries in insertion order and removal unlinks in constant time.
 */
package com.evbeza.common.combat.wild;

import java.util.HashMap;
import java.util.Map;

/** Keyed roster with O(1) lookup plus a round-robin cursor in insertion order. */
final class PalWildRoster<K, V> {
    private static final class Node<V> {
        V value;
        Node<V> previous;
        Node<V> next;

        Node(V value) {
            this.value = value;
        }
    }

    private final Map<K, Node<V>> nodes = new HashMap<>();
    private Node<V> cursor;

    V get(K key) {
        Node<V> node = nodes.get(key);
        return node == null ? null : node.value;
    }

    void put(K key, V value) {
        Node<V> existing = nodes.get(key);
        if (existing != null) {
            existing.value = value;
            return;
        }
        Node<V> node = new Node<>(value);
        // New nodes go just before the cursor, at the end of the current cycle; putting an
        // existing key only replaces its value and keeps its place.
        if (cursor == null) {
            node.previous = node;
            node.next = node;
            cursor = node;
        } else {
            node.previous = cursor.previous;
            node.next = cursor;
            cursor.previous.next = node;
            cursor.previous = node;
        }
        nodes.put(key, node);
    }

    V remove(K key) {
        Node<V> node = nodes.remove(key);
        if (node == null) return null;
        if (node.next == node) {
            cursor = null;
        } else {
            node.previous.next = node.next;
            node.next.previous = node.previous;
            // Removing the node under the cursor moves the cursor to its successor, so the cycle
            // continues without skipping.
            if (cursor == node) cursor = node.next;
        }
        return node.value;
    }

    V next() {
        if (cursor == null) return null;
        V value = cursor.value;
        cursor = cursor.next;
        return value;
    }

    int size() {
        return nodes.size();
    }

    void clear() {
        nodes.clear();
        cursor = null;
    }
}
