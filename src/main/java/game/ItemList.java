/*
 * Keeps a growable array of Item objects in which a repeated id raises the stored item's count
 * instead of taking a slot. It also holds a cursor and a scroll offset for paging through the
 * list. Slots below size hold items and the rest are null. handleNavigation moves the cursor from
 * GameCanvas.isKeyPressed flags; pageSize starts at 0 and nothing here sets it.
 */
package game;

public final class ItemList {
    /**
     * Capacity starts at 10; when full, the array is replaced by a larger copy.
     */
    private Item[] items;
    int size;
    public int cursor;
    public int scrollOffset;
    public boolean horizontal = false;
    public int pageSize;

    public ItemList() {
        this.items = new Item[10];
    }

    public final boolean addById(int id) {
        return this.add(new Item(id));
    }

    /**
     * Returns false only for null. A known id bumps the stored object's count and drops the passed
     * one. A full array doubles, so the 11th distinct item lands in a 20-slot array.
     */
    public final boolean add(Item item) {
        if (item == null) {
            return false;
        } else {
            Item existing;
            if ((existing = this.findById(item.id)) != null) {
                ++existing.count;
                return true;
            } else {
                if (this.size + 1 > this.items.length) {
                    Item[] oldItems = this.items;
                    int newLength;
                    if ((newLength = this.items.length << 1) < this.size + 1) {
                        newLength = this.size + 1;
                    }
                    this.items = new Item[newLength];
                    System.arraycopy(oldItems, 0, this.items, 0, this.size);
                }

                this.items[this.size++] = item;
                return true;
            }
        }
    }

    /**
     * Matches by id. A count above 1 is lowered; otherwise the tail shifts left. For example, size
     * 4 with a match at index 1 gives tail 2: items 2 and 3 move to 1 and 2, and slot 3 is
     * cleared.
     */
    public final boolean remove(Item item) {
        if (item == null) {
            return false;
        } else {
            for(int i = 0; i < this.size; ++i) {
                if (this.items[i].id == item.id) {
                    if (this.items[i] != null && this.items[i].count > 1) {
                        --this.items[i].count;
                    } else {
                        int tail = this.size - 1 - i;
                        System.arraycopy(this.items, i + 1, this.items, i, tail);
                        this.items[--this.size] = null;
                    }

                    // A cursor left past the end steps back one and pulls the scroll offset with
                    // it.
                    if (this.cursor >= this.size && this.cursor > 0) {
                        --this.cursor;
                        if (this.cursor < this.scrollOffset) {
                            --this.scrollOffset;
                        }
                    }

                    return true;
                }
            }

            return false;
        }
    }

    public final boolean isEmpty() {
        if (this.size == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the backing array itself, null slots past size included, so writes through it change
     * this list.
     */
    public final Item[] getItems() {
        return this.items;
    }

    public final Item findById(int id) {
        for(int i = 0; i < this.size; ++i) {
            if (id == this.items[i].id) {
                return this.items[i];
            }
        }

        return null;
    }

    /**
     * The result keeps this list's order and holds the same Item objects, not copies.
     */
    public final ItemList filterByCategories(int[] categories) {
        ItemList result = new ItemList();

        for(int i = 0; i < this.size; ++i) {
            for(int j = 0; j < categories.length; ++j) {
                if (categories[j] == this.items[i].category) {
                    result.add(this.items[i]);
                }
            }
        }

        return result;
    }

    /**
     * There is no bounds check: an empty list with cursor 0 gives null, since slot 0 is unused.
     */
    public final Item getCurrent() {
        return this.items[this.cursor];
    }

    public final void clear() {
        for(int i = 0; i < this.size; ++i) {
            this.items[i] = null;
        }

        this.size = 0;
        this.cursor = 0;
        this.scrollOffset = 0;
    }

    /**
     * The horizontal field only picks which flag pair moves the cursor by one: 260 and 2056 when
     * false, 512 and 1024 when true. Both pairs wrap around at either end.
     */
    public final boolean handleNavigation() {
        int lastVisible;
        if (GameCanvas.isKeyPressed(260) && !this.horizontal) {
            if (this.cursor > 0) {
                --this.cursor;
                if (this.cursor < this.scrollOffset) {
                    --this.scrollOffset;
                }
            } else {
                // Wrapping to the end shows the last full page: size 12 and pageSize 5 give offset
                // 7, showing rows 7 to 11. A list that fits on one page keeps its offset.
                this.cursor = this.size - 1;
                if (this.size > this.pageSize) {
                    this.scrollOffset = this.size - this.pageSize;
                }
            }

            return true;
        } else if (!GameCanvas.isKeyPressed(2056) || this.horizontal) {
            if (!GameCanvas.isKeyPressed(512) || !this.horizontal) {
                if (GameCanvas.isKeyPressed(1024) && this.horizontal) {
                    if (this.cursor < this.size - 1) {
                        ++this.cursor;
                        lastVisible = this.scrollOffset + this.pageSize - 1;
                        if (this.cursor > lastVisible) {
                            ++this.scrollOffset;
                        }
                    } else {
                        this.cursor = 0;
                        this.scrollOffset = 0;
                    }

                    return true;
                } else {
                    int step;
                    // Pages back only when the cursor is at least pageSize. Cursor 7 with pageSize
                    // 5 moves to 2, and an offset above 2 drops by 5, floored at 0. Otherwise
                    // nothing moves, but true is still returned.
                    if (GameCanvas.isKeyPressed(524288)) {
                        step = this.pageSize;
                        if (this.cursor > step - 1) {
                            this.cursor -= step;
                            if (this.cursor < 0) {
                                this.cursor = 0;
                            }

                            if (this.cursor < this.scrollOffset) {
                                this.scrollOffset -= step;
                                if (this.scrollOffset < 0) {
                                    this.scrollOffset = 0;
                                }
                            }
                        }

                        return true;
                    } else if (GameCanvas.isKeyPressed(1048576)) {
                        // Pages forward only if a full page follows the cursor: with size 12 and
                        // pageSize 5, cursor 6 jumps to 11 while cursor 7 stays.
                        if (this.cursor <= this.size - 1 - this.pageSize) {
                            this.cursor += step = this.pageSize;
                            if (this.cursor > this.scrollOffset + this.pageSize - 1) {
                                this.scrollOffset += step;
                            }
                        }

                        return true;
                    } else {
                        // Returns false only when none of the handled flags is set.
                        return false;
                    }
                }
            } else if (this.cursor > 0) {
                --this.cursor;
                if (this.cursor < this.scrollOffset) {
                    --this.scrollOffset;
                }

                return true;
            } else {
                this.cursor = this.size - 1;
                if (this.size > this.pageSize) {
                    this.scrollOffset = this.size - this.pageSize;
                }

                return true;
            }
        } else {
            if (this.cursor < this.size - 1) {
                ++this.cursor;
                lastVisible = this.scrollOffset + this.pageSize - 1;
                if (this.cursor > lastVisible) {
                    ++this.scrollOffset;
                }
            } else {
                this.cursor = 0;
                this.scrollOffset = 0;
            }

            return true;
        }
    }
}
