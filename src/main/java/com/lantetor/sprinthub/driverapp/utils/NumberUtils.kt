/*
 * Spells a non-negative long out in English words. convertToWords pads the number to twelve digits
 * and splits it into four three-digit groups for billion, million, thousand and units. Each group
 * goes through convertLessThanOneThousand with its scale word, and two regex passes then tidy the
 * spacing that the joined pieces leave behind.
 */
package com.lantetor.sprinthub.driverapp.utils

import java.text.DecimalFormat

class NumberUtils {
    companion object {
        const val TAG = "NumberUtils"

        private val tensNames = arrayOf(
            "",
            " ten",
            " twenty",
            " thirty",
            " forty",
            " fifty",
            " sixty",
            " seventy",
            " eighty",
            " ninety"
        )

        private val numNames = arrayOf(
            "",
            " one",
            " two",
            " three",
            " four",
            " five",
            " six",
            " seven",
            " eight",
            " nine",
            " ten",
            " eleven",
            " twelve",
            " thirteen",
            " fourteen",
            " fifteen",
            " sixteen",
            " seventeen",
            " eighteen",
            " nineteen"
        )

        /**
         * For 345, 45 is 20 or more, so the result is " five", then " forty five", and the
         * remaining 3 gives " three hundred  forty five"; for 115 the teen table gives " fifteen"
         * and then " one hundred  fifteen". The double space is collapsed later by convertToWords.
         */
        private fun convertLessThanOneThousand(num: Int): String {
            var str = ""
            var number = num
            if (number % 100 < 20) {
                str = numNames[number % 100]
                number /= 100
            } else {
                str = numNames[number%10] + str
                number /= 10
                str = tensNames[number%10]+str
                number /= 10
            }
            if (number == 0) {
                return str
            }
            return numNames[number] + " hundred " + str
        }

        fun convertToWords(number: Long): String {
            // Twelve padded digits fix the group offsets for values up to 999,999,999,999;
            // 1,234,567 becomes "000001234567", with groups 0, 1, 234 and 567.
            val formatPrice = DecimalFormat("000000000000")
            var str = ""
            if (number == 0L) return "zero"
            val numberText = number.toString()
            val formattedPrice = formatPrice.format(number)
            val billion = formattedPrice.substring(0, 3).toInt()
            val million = formattedPrice.substring(3, 6).toInt()
            val hundredThousand = formattedPrice.substring(6, 9).toInt()
            val thousand = formattedPrice.substring(9, 12).toInt()
            val billionWords = if(billion != 0){ if(billion == 1) convertLessThanOneThousand(billion)+" billion" else convertLessThanOneThousand(billion)+" billion" } else ""

            // Each group adds a separator space even when its words are empty, which is why the
            // leading and repeated spaces are cleaned below.
            str += billionWords+" "
            val millionWords = if(million != 0){ if(million == 1) convertLessThanOneThousand(million)+" million" else convertLessThanOneThousand(million)+" million" } else ""
            str += millionWords+" "
            val thousandWords = if(hundredThousand != 0){ if(hundredThousand == 1) convertLessThanOneThousand(hundredThousand)+" thousand" else convertLessThanOneThousand(hundredThousand)+" thousand" } else ""
            str +=  thousandWords+" "
            str += convertLessThanOneThousand(thousand)

            // Strips the leading spaces left by empty high groups, as in "   one thousand " for
            // 1000.
            str = "^\\s+".toRegex().replace(str,"")
            // Only runs of two or more spaces between word characters shrink to one, so spaces at
            // the ends stay as they are.
            str = "\\b\\s{2,}\\b".toRegex().replace(str," ")
            return str
        }
    }
}
