/*
 * Stacks one belt per channel between the top and bottom margins, with a separator gap between
 * neighbouring belts. The values are stored by init and computed by calc, which must run before y
 * and h return anything useful.
 */
package com.velrotec.androidvms;

public class TimebeltCalcHeight {
    private float m_beltTotalHeight;
    private float m_maxLineHeight;
    private float m_minSepHeight;
    private float m_marginTop;
    private float m_marginBottom;

    public void init(float beltTotalHeight, float maxLineHeight, float minSepHeight,
                     float marginTop, float marginBottom) {
        m_beltTotalHeight = beltTotalHeight;
        m_maxLineHeight = maxLineHeight;
        m_minSepHeight = minSepHeight;
        m_marginTop = marginTop;
        m_marginBottom = marginBottom;
    }

    private float mBeltBaseY, mBeltHeight, mBeltLineHeight;

    void calc(int number_of_channels) {
        float totalHeight = m_beltTotalHeight - m_marginTop - m_marginBottom;

        // A single belt has no separator and fills the whole inner height.
        if (number_of_channels == 1) {
            mBeltHeight = totalHeight;
            mBeltLineHeight = totalHeight;
        } else {
            // n belts and the n - 1 separators between them fill the height.
            mBeltLineHeight = (totalHeight + m_minSepHeight) / (float) number_of_channels;
            // For example, inner height 300, gap 10 and 4 channels give a pitch of 77.5 and a belt
            // height of 67.5, since 4 * 77.5 - 10 = 300.
            mBeltHeight = mBeltLineHeight - m_minSepHeight;

            // When the gaps would leave belts under 1 px, the gaps are dropped and the height is
            // split evenly.
            if (mBeltHeight < 1) {
                mBeltHeight = totalHeight / (float) number_of_channels;
                mBeltLineHeight = mBeltHeight;
            }
        }
        // Belts are capped at the maximum height and the leftover space is centred below.
        if (mBeltHeight > m_maxLineHeight) {
            mBeltHeight = m_maxLineHeight;
            mBeltLineHeight = m_maxLineHeight + m_minSepHeight;
        }

        // no separator below the last belt
        float marginBottom = mBeltLineHeight - mBeltHeight;
        float total_height_new = number_of_channels * mBeltLineHeight - marginBottom;
        // For example, inner height 300, cap 50, gap 10 and 4 channels give pitch 60 and a block
        // of 230, so the first belt starts 35 below the top margin.
        mBeltBaseY = m_marginTop
                + (totalHeight - total_height_new) / 2f;
    }

    public float y(int n) {
        return mBeltBaseY + n * mBeltLineHeight;
    }

    public float h() {
        return mBeltHeight;
    }
}
